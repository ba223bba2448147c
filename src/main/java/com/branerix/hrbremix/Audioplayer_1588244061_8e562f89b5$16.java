package com.branerix.hrbremix;

final class Audioplayer_1588244061_8e562f89b5$16
    implements Downloader.LoadListener
{

    final Audioplayer_1588244061_8e562f89b5 owner;
    final AudioItem item;

    Audioplayer_1588244061_8e562f89b5$16(Audioplayer_1588244061_8e562f89b5 audioplayer_1588244061_8e562f89b5, AudioItem audioitem)
    {
        owner = audioplayer_1588244061_8e562f89b5;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        // The result goes back to the owner together with the item captured at construction.
        Audioplayer_1588244061_8e562f89b5.access$3300(owner, item, loadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 store the message; other codes are ignored.
        if (i == -3 || i == -1)
        {
            owner.loadErrorMessage = s;
        }
    }
}
