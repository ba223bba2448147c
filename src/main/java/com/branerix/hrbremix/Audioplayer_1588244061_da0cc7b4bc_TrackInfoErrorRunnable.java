/*
 * Removes dialog 3 of outer, then shows a long Toast of R.string.unable_to_get_track_info, using
 * outer as the Context.
 */
package com.branerix.hrbremix;

import android.widget.Toast;

final class Audioplayer_1588244061_da0cc7b4bc_TrackInfoErrorRunnable implements Runnable {
   final Audioplayer_1588244059_0bb6280295 outer;

   Audioplayer_1588244061_da0cc7b4bc_TrackInfoErrorRunnable(Audioplayer_1588244059_0bb6280295 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
