package com.branerix.hrbremix;

import android.widget.Toast;

/**
 * Unlike the other two paths, this one does not show dialog 2; it only closes dialog 3 and shows a
 * toast.
 */
final class Audioplayer_1588244059_0bb6280295_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1588244059_0bb6280295 outer;

    Audioplayer_1588244059_0bb6280295_TrackInfoErrorRunnable(final Audioplayer_1588244059_0bb6280295 outer) {
        this.outer = outer;
    }

    @Override
    /**
     * Shows a toast that the track info could not be retrieved
     */
    public final void run() {

        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
