package com.branerix.hrbremix;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the track dialog.
 */
final class Audioplayer_1588244061_da0cc7b4bc$19 implements Runnable {
   final Audioplayer_1588244059_0bb6280295 this$0;

   Audioplayer_1588244061_da0cc7b4bc$19(Audioplayer_1588244059_0bb6280295 audioplayer_1588244061_da0cc7b4bc) {
      this$0 = audioplayer_1588244061_da0cc7b4bc;
   }

   @Override
   public final void run() {
      this$0.removeDialog(3);
      Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
