/*
 * Answers a track lookup for one AudioItem: removes dialog 3, stops the lookup, then fills outer's
 * info fields, taking title and description from the item, artist, album and genre from the
 * TrackInfo or empty strings when it is null, and always leaving the comment empty. It then
 * updates the info dialog, marks the info ready and shows dialog 2.
 */
package com.branerix.hrbremix;

final class Audioplayer_1588244061_da0cc7b4bc_TrackInfoListener implements TrackInfoListener {
   final Audioplayer_1588244059_0bb6280295 outer;
   final AudioItem item;

   Audioplayer_1588244061_da0cc7b4bc_TrackInfoListener(Audioplayer_1588244059_0bb6280295 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      Audioplayer_1588244059_0bb6280295.cancelTrackInfoLookup(this.outer);
      this.outer.infoTitle = this.item.title;
      if (trackInfo != null) {
         this.outer.infoArtist = trackInfo.artist;
         this.outer.infoAlbum = trackInfo.album;
         this.outer.infoGenre = trackInfo.genre;
      } else {
         this.outer.infoArtist = "";
         this.outer.infoAlbum = "";
         this.outer.infoGenre = "";
      }

      this.outer.infoComment = "";
      this.outer.infoDescription = this.item.description;
      Audioplayer_1588244059_0bb6280295.updateItemInfoDialog(this.outer);
      this.outer.itemInfoReady = true;
      // Here resetItemInfoDialog runs after itemInfoReady is set, whereas the ShowTrackRunnable calls it
      // first.
      Audioplayer_1588244059_0bb6280295.resetItemInfoDialog(this.outer);
      this.outer.showDialog(2);
   }
}
