package com.branerix.hrbremix;

/**
 * Shows the same dialog as $17 with a TrackInfo that is absent: only title and description come
 * from the item.
 */
final class Audioplayer_1588244061_da0cc7b4bc$18 implements Runnable {
   final Audioplayer_1588244061_da0cc7b4bc this$0;
   final AudioItem val$item;

   Audioplayer_1588244061_da0cc7b4bc$18(Audioplayer_1588244061_da0cc7b4bc audioplayer_1588244061_da0cc7b4bc, AudioItem audioItem) {
      this.this$0 = audioplayer_1588244061_da0cc7b4bc;
      this.val$item = audioItem;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audioplayer_1588244061_da0cc7b4bc.access$5300(this.this$0);
      // access$5500 runs here before the fields and trackInfoLoaded are set.
      Audioplayer_1588244061_da0cc7b4bc.access$5500(this.this$0);
      this.this$0.trackTitle = this.val$item.title;
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
      this.this$0.trackComment = "";
      this.this$0.trackDescription = this.val$item.description;
      Audioplayer_1588244061_da0cc7b4bc.access$5100(this.this$0);
      this.this$0.trackInfoLoaded = true;
      this.this$0.showDialog(2);
   }
}
