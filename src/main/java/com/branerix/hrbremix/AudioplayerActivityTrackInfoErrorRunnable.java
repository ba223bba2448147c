/*
 * Closes dialog 3 on the player activity, then shows a long toast saying the track info could not
 * be fetched.
 */
package com.branerix.hrbremix;

import android.widget.Toast;

final class AudioplayerActivityTrackInfoErrorRunnable implements Runnable
{
	final Audioplayer_1588244059_0bb6280295 outer;

	AudioplayerActivityTrackInfoErrorRunnable(Audioplayer_1588244059_0bb6280295 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
