/*
 * Forwards download callbacks for one AudioItem: a finished load goes with the stored item to the
 * static handleLoadResult, while an error only stores its message in progressMessage for codes -3
 * and -1 and is otherwise ignored.
 */
package com.branerix.hrbremix;

final class Audioplayer_1588244061_da0cc7b4bc_LoadListener implements Downloader.LoadListener {
   final Audioplayer_1588244059_0bb6280295 outer;
   final AudioItem item;

   Audioplayer_1588244061_da0cc7b4bc_LoadListener(Audioplayer_1588244059_0bb6280295 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onLoaded(LoadResult loadResult) {
      Audioplayer_1588244059_0bb6280295.handleLoadResult(this.outer, this.item, loadResult);
   }

   @Override
   public final void onError(String message, int code) {
      if (code == -3 || code == -1) {
         this.outer.progressMessage = message;
      }

   }
}
