/*
 * Passes a finished load for one AudioItem to the static handleLoadResult of
 * Audioplayer_1588244059_0bb6280295, and keeps the message of errors with code -3 or -1 in that
 * object's progressMessage.
 */
package com.branerix.hrbremix;

final class Audioplayer_1588244059_0bb6280295_LoadListener implements Downloader.LoadListener {
    final Audioplayer_1588244059_0bb6280295 outer;
    final AudioItem item;

    Audioplayer_1588244059_0bb6280295_LoadListener(final Audioplayer_1588244059_0bb6280295 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadResult result) {

        Audioplayer_1588244059_0bb6280295.handleLoadResult(outer, item, result);
    }

    @Override
    /**
     * Keeps the message that comes with the codes -3 and -1
     */
    public final void onError(final String message, final int code) {

        switch (code) {
            case -3:
            case -1:
                // A later error with either code replaces the earlier message.
                outer.progressMessage = message;
                break;
            // Other codes leave the previously kept message unchanged.
            default:
                break;
        }
    }
}
