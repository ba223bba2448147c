/*
 * Removes the activity's getting-track-info dialog (3) and, in place of the item info dialog,
 * shows a long toast saying the track info could not be got.
 */
package com.branerix.hrbremix;

import android.widget.Toast;

final class AudioPlayerActivityTrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1588244059_0bb6280295 outer;

    AudioPlayerActivityTrackInfoErrorRunnable(Audioplayer_1588244059_0bb6280295 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
