package com.branerix.hrbremix;

/**
 * Shows the same dialog as $17 with a TrackInfo that is absent: only title and description come
 * from the item.
 */
final class Audioplayer_1588244061_da0cc7b4bc$18 implements Runnable {
   final Audioplayer_1588244059_0bb6280295 this$0;
   final AudioItem val$item;

   Audioplayer_1588244061_da0cc7b4bc$18(Audioplayer_1588244059_0bb6280295 audioplayer_1588244061_da0cc7b4bc, AudioItem audioItem) {
      this.this$0 = audioplayer_1588244061_da0cc7b4bc;
      this.val$item = audioItem;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audioplayer_1588244059_0bb6280295.cancelTrackInfoLookup(this.this$0);
      // resetItemInfoDialog runs here before the fields and itemInfoReady are set.
      Audioplayer_1588244059_0bb6280295.resetItemInfoDialog(this.this$0);
      this.this$0.infoTitle = this.val$item.title;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
      this.this$0.infoComment = "";
      this.this$0.infoDescription = this.val$item.description;
      Audioplayer_1588244059_0bb6280295.updateItemInfoDialog(this.this$0);
      this.this$0.itemInfoReady = true;
      this.this$0.showDialog(2);
   }
}
