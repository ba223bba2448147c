/*
 * Forwards a download result for one AudioItem to the owner's static handler, and keeps some error
 * messages as the owner's progress text.
 */
package com.branerix.hrbremix;

final class Audioplayer_1588244061_fc262ed514_LoadListener implements Downloader.LoadListener {
   final Audioplayer_1588244059_0bb6280295 owner;
   final AudioItem item;

   Audioplayer_1588244061_fc262ed514_LoadListener(Audioplayer_1588244059_0bb6280295 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onLoaded(LoadResult result) {
      Audioplayer_1588244059_0bb6280295.handleLoadResult(this.owner, this.item, result);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 store the message; any other error code is ignored.
      if(code == -3 || code == -1) {
         this.owner.progressMessage = message;
      }

   }
}
