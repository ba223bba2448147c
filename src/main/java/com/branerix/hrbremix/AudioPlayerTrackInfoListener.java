package com.branerix.hrbremix;

/**
 * Fills the player's info fields for one item and then shows dialog 2.
 */
final class AudioPlayerTrackInfoListener implements TrackInfoListener
{
	final AudioPlayer audioPlayer;
	final AudioItem item;
	
	AudioPlayerTrackInfoListener(AudioPlayer audioPlayer, AudioItem item)
	{
		this.audioPlayer = audioPlayer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audioPlayer.removeDialog(3);
		audioPlayer.removeIconImage();

		audioPlayer.infoTitle = item.title;

		if (trackInfo != null)
		{
			audioPlayer.infoArtist = trackInfo.artist;
			audioPlayer.infoAlbum = trackInfo.album;
			audioPlayer.infoGenre = trackInfo.genre;
		}
		else
		{
			// With no track info, these fields are blanked so values from an earlier track do not
			// remain.
			audioPlayer.infoArtist = "";
			audioPlayer.infoAlbum = "";
			audioPlayer.infoGenre = "";
		}

		audioPlayer.infoComment = "";
		audioPlayer.infoDescription = item.description;

		audioPlayer.refreshTrackInfo();

		audioPlayer.trackInfoShown = true;

		// The request is cancelled only after the fields are filled and trackInfoShown is set.
		audioPlayer.cancelTrackInfoRequest();
		audioPlayer.showDialog(2);
	}
}
