package com.branerix.hrbremix;

final class Audioplayer_1588244061_8e562f89b5$16
    implements Downloader.LoadListener
{

    final Audioplayer_1588244059_0bb6280295 owner;
    final AudioItem item;

    Audioplayer_1588244061_8e562f89b5$16(Audioplayer_1588244059_0bb6280295 audioplayer_1588244061_8e562f89b5, AudioItem audioitem)
    {
        owner = audioplayer_1588244061_8e562f89b5;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        // The result goes back to the owner together with the item captured at construction.
        Audioplayer_1588244059_0bb6280295.handleLoadResult(owner, item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message; other codes are ignored.
        if (i == -3 || i == -1)
        {
            owner.progressMessage = s;
        }
    }
}
