package com.branerix.hrbremix;

final class Audioplayer_1588244061_fc262ed514$18 implements Runnable {
   final Audioplayer_1588244061_fc262ed514 owner;
   final AudioItem item;

   Audioplayer_1588244061_fc262ed514$18(Audioplayer_1588244061_fc262ed514 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      // Shows the info dialog with only the item's title and path. The other fields are blanked so
      // none from an earlier track remain.
      this.owner.removeDialog(3);
      Audioplayer_1588244061_fc262ed514.access$5300(this.owner);
      Audioplayer_1588244061_fc262ed514.access$5500(this.owner);
      this.owner.infoTitle = this.item.title;
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
      this.owner.infoComment = "";
      this.owner.infoPath = this.item.path;
      Audioplayer_1588244061_fc262ed514.access$5100(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
