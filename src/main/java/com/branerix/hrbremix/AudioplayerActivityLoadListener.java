/*
 * Forwards the Downloader result for one captured AudioItem to the player's static
 * handleLoadResult(), and keeps the error text as the player's progress message for error codes -3
 * and -1.
 */
package com.branerix.hrbremix;

/**
 * Passes loaded data on to handleLoadResult() for the captured item.
 */
final class AudioplayerActivityLoadListener implements Downloader.LoadListener {
	final Audioplayer_1588244059_0bb6280295 outer;
	final AudioItem item;
	
	AudioplayerActivityLoadListener(
			Audioplayer_1588244059_0bb6280295 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult loadResult) {
		Audioplayer_1588244059_0bb6280295.handleLoadResult(this.outer, this.item, loadResult);
	}
	
	@Override
	public final void onError(String error, int errorCode) {
		// Any other error code is dropped, leaving progressMessage unchanged.
		if (errorCode == -3 ||
				errorCode == -1) {
			this.outer.progressMessage = error;
		}
	}
}
