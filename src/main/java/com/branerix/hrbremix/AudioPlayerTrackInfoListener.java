/*
 * Takes the result of a track-info lookup for one item and shows it in the player's info dialog.
 * It closes dialog 3 and cancels the lookup. It then fills the fields from the item and the
 * result, refreshes the dialog and marks the info ready before opening dialog 2.
 */
package com.branerix.hrbremix;

final class AudioPlayerTrackInfoListener implements TrackInfoListener
{
	final Audioplayer_1588244059_0bb6280295 audioPlayer;
	final AudioItem item;
	
	AudioPlayerTrackInfoListener(Audioplayer_1588244059_0bb6280295 audioPlayer, AudioItem item)
	{
		this.audioPlayer = audioPlayer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audioPlayer.removeDialog(3);
		Audioplayer_1588244059_0bb6280295.cancelTrackInfoLookup(audioPlayer);

		audioPlayer.infoTitle = item.title;

		// A null result still opens the dialog, with artist, album and genre left blank.
		if (trackInfo != null)
		{
			audioPlayer.infoArtist = trackInfo.artist;
			audioPlayer.infoAlbum = trackInfo.album;
			audioPlayer.infoGenre = trackInfo.genre;
		}
		else
		{
			audioPlayer.infoArtist = "";
			audioPlayer.infoAlbum = "";
			audioPlayer.infoGenre = "";
		}

		audioPlayer.infoComment = "";
		audioPlayer.infoDescription = item.description;

		Audioplayer_1588244059_0bb6280295.updateItemInfoDialog(audioPlayer);

		audioPlayer.itemInfoReady = true;

		// The info dialog is reset only after the fields are filled and itemInfoReady is set.
		Audioplayer_1588244059_0bb6280295.resetItemInfoDialog(audioPlayer);
		audioPlayer.showDialog(2);
	}
}
