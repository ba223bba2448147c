/*
 * Runs when a track-info lookup fails: it closes dialog 3 and shows a long toast, with the player
 * as the Context.
 */
package com.branerix.hrbremix;

import android.widget.Toast;

final class AudioPlayerTrackInfoErrorRunnable implements Runnable
{
	final Audioplayer_1588244059_0bb6280295 audioPlayer;
	
	AudioPlayerTrackInfoErrorRunnable(Audioplayer_1588244059_0bb6280295 audioPlayer)
	{
		this.audioPlayer = audioPlayer;
	}
	
	@Override
	public final void run()
	{
		audioPlayer.removeDialog(3);
		Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
