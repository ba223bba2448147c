package com.branerix.hrbremix;

/**
 * Load listener bound to one AudioItem, which it passes with the result to the outer class.
 */
final class Audioplayer_1588244061_da0cc7b4bc$16 implements Downloader.LoadListener {
   final Audioplayer_1588244059_0bb6280295 this$0;
   final AudioItem val$item;

   Audioplayer_1588244061_da0cc7b4bc$16(Audioplayer_1588244059_0bb6280295 audioplayer_1588244061_da0cc7b4bc, AudioItem audioItem) {
      this.this$0 = audioplayer_1588244061_da0cc7b4bc;
      this.val$item = audioItem;
   }

   @Override
   public final void onLoaded(LoadResult loadResult) {
      Audioplayer_1588244059_0bb6280295.handleLoadResult(this.this$0, this.val$item, loadResult);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 record the message. Each one replaces any earlier message.
      if (code == -3 || code == -1) {
         this.this$0.progressMessage = message;
      }

   }
}
