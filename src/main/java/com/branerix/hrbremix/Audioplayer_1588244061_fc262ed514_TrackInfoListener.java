/*
 * Fills the owner's item-info fields when a track-info lookup finishes. The title and description
 * come from the AudioItem and the artist, album and genre from the lookup, after which the owner's
 * dialog with id 2 is shown.
 */
package com.branerix.hrbremix;

final class Audioplayer_1588244061_fc262ed514_TrackInfoListener implements TrackInfoListener {
   final Audioplayer_1588244059_0bb6280295 owner;
   final AudioItem item;

   Audioplayer_1588244061_fc262ed514_TrackInfoListener(Audioplayer_1588244059_0bb6280295 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      Audioplayer_1588244059_0bb6280295.cancelTrackInfoLookup(this.owner);
      this.owner.infoTitle = this.item.title;
      // A null result still shows the dialog, with artist, album and genre set to blank rather
      // than left over from an earlier track.
      if(info == null) {
         this.owner.infoArtist = "";
         this.owner.infoAlbum = "";
         this.owner.infoGenre = "";
      } else {
         this.owner.infoArtist = info.artist;
         this.owner.infoAlbum = info.album;
         this.owner.infoGenre = info.genre;
      }

      this.owner.infoComment = "";
      this.owner.infoDescription = this.item.description;
      Audioplayer_1588244059_0bb6280295.updateItemInfoDialog(this.owner);
      this.owner.itemInfoReady = true;
      Audioplayer_1588244059_0bb6280295.resetItemInfoDialog(this.owner);
      this.owner.showDialog(2);
   }
}
