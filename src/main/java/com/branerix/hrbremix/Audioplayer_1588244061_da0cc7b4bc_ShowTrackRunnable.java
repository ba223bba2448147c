package com.branerix.hrbremix;

/**
 * Shows the same dialog as Audioplayer_1588244061_da0cc7b4bc_TrackInfoListener with a TrackInfo
 * that is absent: only title and description come from the item.
 */
final class Audioplayer_1588244061_da0cc7b4bc_ShowTrackRunnable implements Runnable {
   final Audioplayer_1588244059_0bb6280295 outer;
   final AudioItem item;

   Audioplayer_1588244061_da0cc7b4bc_ShowTrackRunnable(Audioplayer_1588244059_0bb6280295 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audioplayer_1588244059_0bb6280295.cancelTrackInfoLookup(this.outer);
      // resetItemInfoDialog runs here before the fields and itemInfoReady are set.
      Audioplayer_1588244059_0bb6280295.resetItemInfoDialog(this.outer);
      this.outer.infoTitle = this.item.title;
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
      this.outer.infoComment = "";
      this.outer.infoDescription = this.item.description;
      Audioplayer_1588244059_0bb6280295.updateItemInfoDialog(this.outer);
      this.outer.itemInfoReady = true;
      this.outer.showDialog(2);
   }
}
