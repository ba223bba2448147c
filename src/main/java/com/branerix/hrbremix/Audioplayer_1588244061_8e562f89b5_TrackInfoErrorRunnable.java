package com.branerix.hrbremix;

import android.widget.Toast;

final class Audioplayer_1588244061_8e562f89b5_TrackInfoErrorRunnable
    implements Runnable
{

    final Audioplayer_1588244059_0bb6280295 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed before the toast; it is a long toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1588244061_8e562f89b5_TrackInfoErrorRunnable(Audioplayer_1588244059_0bb6280295 owner)
    {
        this.owner = owner;
    }
}
