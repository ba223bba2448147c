package com.branerix.hrbremix;

final class AudioPlayerActivity$17 implements TrackInfoListener {
    final AudioPlayerActivity outer;
    final AudioItem audioItem;

    AudioPlayerActivity$17(AudioPlayerActivity activity, AudioItem audioItem) {
        outer = activity;
        this.audioItem = audioItem;
    }

    // TrackInfoListener implementation
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. Without track info, album, artist and year
        // are left blank.
        outer.removeDialog(3);
        outer.clearInfo();
        outer.infoTitle = audioItem.title;
        if (trackInfo != null) {
            outer.infoAlbum = trackInfo.album;
            outer.infoArtist = trackInfo.artist;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoAlbum = "";
            outer.infoArtist = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoDescription = audioItem.description;
        outer.updateInfo();
        // The ready flag is set before updateIcyInfo runs, which is the reverse of the order in
        // AudioPlayerActivity$18.
        outer.trackInfoReady = true;
        outer.updateIcyInfo();
        outer.showDialog(2);
    }
}
