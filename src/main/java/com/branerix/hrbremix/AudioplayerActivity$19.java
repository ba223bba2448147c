package com.branerix.hrbremix;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of dialog 2.
 */
final class AudioplayerActivity$19 implements Runnable
{
	final/* synthetic */Audioplayer_1588244059_0bb6280295	this$0;

	AudioplayerActivity$19(Audioplayer_1588244059_0bb6280295 this$0)
	{
		this.this$0 = this$0;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
