/*
 * Receives the track-info lookup result for one AudioItem and fills the player's info fields
 * before showing dialog 2. It closes dialog 3 and cancels the lookup first. It then takes the
 * title and description from the item, and artist, album and genre from trackInfo. Finally it
 * updates the info dialog, sets itemInfoReady and resets the dialog, in that order.
 */
package com.branerix.hrbremix;

final class AudioplayerActivityTrackInfoListener implements TrackInfoListener
{
	final Audioplayer_1588244059_0bb6280295 outer;
	final AudioItem item;

	AudioplayerActivityTrackInfoListener(Audioplayer_1588244059_0bb6280295 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The dialog is shown even when trackInfo is null, with artist, album and genre left blank.
		this.outer.removeDialog(3);
		Audioplayer_1588244059_0bb6280295.cancelTrackInfoLookup(this.outer);
		this.outer.infoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.outer.infoArtist = trackInfo.artist;
			this.outer.infoAlbum = trackInfo.album;
			this.outer.infoGenre = trackInfo.genre;
		} else
		{
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoGenre = "";
		}
		// The comment field is cleared on every call, whatever trackInfo holds.
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;
		Audioplayer_1588244059_0bb6280295.updateItemInfoDialog(this.outer);
		this.outer.itemInfoReady = true;
		Audioplayer_1588244059_0bb6280295.resetItemInfoDialog(this.outer);
		this.outer.showDialog(2);
	}
}
