package com.branerix.hrbremix;

final class AudioPlayerActivityTrackInfoListener implements TrackInfoListener {
    final Audioplayer_1588244059_0bb6280295 outer;
    final AudioItem audioItem;

    AudioPlayerActivityTrackInfoListener(Audioplayer_1588244059_0bb6280295 activity, AudioItem audioItem) {
        outer = activity;
        this.audioItem = audioItem;
    }

    // TrackInfoListener implementation
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. Without track info, album, artist and genre
        // are left blank.
        outer.removeDialog(3);
        Audioplayer_1588244059_0bb6280295.cancelTrackInfoLookup(outer);
        outer.infoTitle = audioItem.title;
        if (trackInfo != null) {
            outer.infoAlbum = trackInfo.album;
            outer.infoArtist = trackInfo.artist;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoAlbum = "";
            outer.infoArtist = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = audioItem.description;
        Audioplayer_1588244059_0bb6280295.updateItemInfoDialog(outer);
        // The ready flag is set before resetItemInfoDialog runs, which is the reverse of the order in
        // AudioPlayerActivityShowTrackRunnable.
        outer.itemInfoReady = true;
        Audioplayer_1588244059_0bb6280295.resetItemInfoDialog(outer);
        outer.showDialog(2);
    }
}
