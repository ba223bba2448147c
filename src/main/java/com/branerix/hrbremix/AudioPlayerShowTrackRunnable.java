package com.branerix.hrbremix;

/**
 * Shows only the item's own title and description. Any pending track-info request is cancelled
 * before the fields are filled.
 */
final class AudioPlayerShowTrackRunnable implements Runnable
{
	final AudioPlayer audioPlayer;
	final AudioItem item;
	
	AudioPlayerShowTrackRunnable(AudioPlayer audioPlayer, AudioItem item)
	{
		this.audioPlayer = audioPlayer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audioPlayer.removeDialog(3);
		audioPlayer.removeIconImage();
		audioPlayer.cancelTrackInfoRequest();

		audioPlayer.infoTitle = item.title;
		audioPlayer.infoArtist = "";
		audioPlayer.infoAlbum = "";
		audioPlayer.infoGenre = "";
		audioPlayer.infoComment = "";
		audioPlayer.infoDescription = item.description;

		audioPlayer.refreshTrackInfo();

		audioPlayer.trackInfoShown = true;
		audioPlayer.showDialog(2);
	}
}
