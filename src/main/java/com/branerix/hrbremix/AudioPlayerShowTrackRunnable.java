/*
 * Shows the player's info dialog for one item using only the item's own title and description. It
 * closes dialog 3, cancels any pending track-info lookup, blanks the artist, album, genre and
 * comment fields, refreshes the dialog, marks the info ready, then opens dialog 2.
 */
package com.branerix.hrbremix;

final class AudioPlayerShowTrackRunnable implements Runnable
{
	final Audioplayer_1588244059_0bb6280295 audioPlayer;
	final AudioItem item;
	
	AudioPlayerShowTrackRunnable(Audioplayer_1588244059_0bb6280295 audioPlayer, AudioItem item)
	{
		this.audioPlayer = audioPlayer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audioPlayer.removeDialog(3);
		Audioplayer_1588244059_0bb6280295.cancelTrackInfoLookup(audioPlayer);
		// Here the reset comes before the fields are filled, while the track-info listener resets
		// only after setting itemInfoReady.
		Audioplayer_1588244059_0bb6280295.resetItemInfoDialog(audioPlayer);

		audioPlayer.infoTitle = item.title;
		audioPlayer.infoArtist = "";
		audioPlayer.infoAlbum = "";
		audioPlayer.infoGenre = "";
		audioPlayer.infoComment = "";
		audioPlayer.infoDescription = item.description;

		Audioplayer_1588244059_0bb6280295.updateItemInfoDialog(audioPlayer);

		audioPlayer.itemInfoReady = true;
		audioPlayer.showDialog(2);
	}
}
