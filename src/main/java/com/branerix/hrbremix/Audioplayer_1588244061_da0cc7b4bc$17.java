package com.branerix.hrbremix;

/**
 * Fills the track fields for one AudioItem, then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1588244061_da0cc7b4bc$17 implements TrackInfoListener {
   final Audioplayer_1588244061_da0cc7b4bc this$0;
   final AudioItem val$item;

   Audioplayer_1588244061_da0cc7b4bc$17(Audioplayer_1588244061_da0cc7b4bc audioplayer_1588244061_da0cc7b4bc, AudioItem audioItem) {
      this.this$0 = audioplayer_1588244061_da0cc7b4bc;
      this.val$item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      Audioplayer_1588244061_da0cc7b4bc.access$5300(this.this$0);
      this.this$0.trackTitle = this.val$item.title;
      // A null TrackInfo leaves empty strings rather than nulls. The comment is cleared in both
      // cases.
      if (trackInfo != null) {
         this.this$0.trackArtist = trackInfo.artist;
         this.this$0.trackAlbum = trackInfo.album;
         this.this$0.trackGenre = trackInfo.genre;
      } else {
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
         this.this$0.trackGenre = "";
      }

      this.this$0.trackComment = "";
      this.this$0.trackDescription = this.val$item.description;
      Audioplayer_1588244061_da0cc7b4bc.access$5100(this.this$0);
      this.this$0.trackInfoLoaded = true;
      // Here access$5500 runs after trackInfoLoaded is set, whereas the runnable in $18 calls it
      // first.
      Audioplayer_1588244061_da0cc7b4bc.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
