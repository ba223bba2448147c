package com.branerix.hrbremix;

final class Audioplayer_1588244061_8e562f89b5_ShowTrackRunnable
    implements Runnable
{

    final Audioplayer_1588244059_0bb6280295 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Unlike the track info listener, resetItemInfoDialog runs here before the info fields are set.
        owner.removeDialog(3);
        Audioplayer_1588244059_0bb6280295.cancelTrackInfoLookup(owner);
        Audioplayer_1588244059_0bb6280295.resetItemInfoDialog(owner);
        owner.infoTitle = item.title;
        // Only title and description come from the item; the other fields are empty strings.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1588244059_0bb6280295.updateItemInfoDialog(owner);
        owner.itemInfoReady = true;
        owner.showDialog(2);
    }

    Audioplayer_1588244061_8e562f89b5_ShowTrackRunnable(Audioplayer_1588244059_0bb6280295 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
