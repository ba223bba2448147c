package com.branerix.hrbremix;

/**
 * Fills the track fields for one AudioItem, then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1588244061_da0cc7b4bc$17 implements TrackInfoListener {
   final Audioplayer_1588244059_0bb6280295 this$0;
   final AudioItem val$item;

   Audioplayer_1588244061_da0cc7b4bc$17(Audioplayer_1588244059_0bb6280295 audioplayer_1588244061_da0cc7b4bc, AudioItem audioItem) {
      this.this$0 = audioplayer_1588244061_da0cc7b4bc;
      this.val$item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      Audioplayer_1588244059_0bb6280295.cancelTrackInfoLookup(this.this$0);
      this.this$0.infoTitle = this.val$item.title;
      // A null TrackInfo leaves empty strings rather than nulls. The comment is cleared in both
      // cases.
      if (trackInfo != null) {
         this.this$0.infoArtist = trackInfo.artist;
         this.this$0.infoAlbum = trackInfo.album;
         this.this$0.infoGenre = trackInfo.genre;
      } else {
         this.this$0.infoArtist = "";
         this.this$0.infoAlbum = "";
         this.this$0.infoGenre = "";
      }

      this.this$0.infoComment = "";
      this.this$0.infoDescription = this.val$item.description;
      Audioplayer_1588244059_0bb6280295.updateItemInfoDialog(this.this$0);
      this.this$0.itemInfoReady = true;
      // Here resetItemInfoDialog runs after itemInfoReady is set, whereas the runnable in $18 calls it
      // first.
      Audioplayer_1588244059_0bb6280295.resetItemInfoDialog(this.this$0);
      this.this$0.showDialog(2);
   }
}
