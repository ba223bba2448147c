package com.branerix.hrbremix;

final class Audioplayer_1588244061_fc262ed514_ShowTrackRunnable implements Runnable {
   final Audioplayer_1588244059_0bb6280295 owner;
   final AudioItem item;

   Audioplayer_1588244061_fc262ed514_ShowTrackRunnable(Audioplayer_1588244059_0bb6280295 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      // Shows the info dialog with only the item's title and description. The other fields are blanked so
      // none from an earlier track remain.
      this.owner.removeDialog(3);
      Audioplayer_1588244059_0bb6280295.cancelTrackInfoLookup(this.owner);
      Audioplayer_1588244059_0bb6280295.resetItemInfoDialog(this.owner);
      this.owner.infoTitle = this.item.title;
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
      this.owner.infoComment = "";
      this.owner.infoDescription = this.item.description;
      Audioplayer_1588244059_0bb6280295.updateItemInfoDialog(this.owner);
      this.owner.itemInfoReady = true;
      this.owner.showDialog(2);
   }
}
