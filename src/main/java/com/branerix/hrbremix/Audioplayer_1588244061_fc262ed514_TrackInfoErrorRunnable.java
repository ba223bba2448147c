/*
 * Reports a failed track info lookup to the owner; unlike the track info listener, it never fills
 * or opens dialog 2.
 */
package com.branerix.hrbremix;

import android.widget.Toast;

final class Audioplayer_1588244061_fc262ed514_TrackInfoErrorRunnable implements Runnable {
   final Audioplayer_1588244059_0bb6280295 owner;

   Audioplayer_1588244061_fc262ed514_TrackInfoErrorRunnable(Audioplayer_1588244059_0bb6280295 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      // Closes dialog 3 and shows the error.
      this.owner.removeDialog(3);
      // The owner is used as the Context for the toast.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
