/*
 * Forwards Downloader callbacks for one owner and one AudioItem: each load result goes to the
 * owner's static handler, and some errors store their message.
 */
package com.branerix.hrbremix;

final class Audioplayer_1588244061_8e562f89b5_LoadListener
    implements Downloader.LoadListener
{

    final Audioplayer_1588244059_0bb6280295 owner;
    final AudioItem item;

    Audioplayer_1588244061_8e562f89b5_LoadListener(Audioplayer_1588244059_0bb6280295 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult)
    {
        Audioplayer_1588244059_0bb6280295.handleLoadResult(owner, item, loadResult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store the message as the owner's progressMessage. Other codes are
        // ignored.
        if (code == -3 || code == -1)
        {
            owner.progressMessage = message;
        }
    }
}
