package com.branerix.hrbremix;

/**
 * Passes loaded data on to handleLoadResult() for the captured item.
 */
final class AudioplayerActivity$16 implements Downloader.LoadListener {
	final/* synthetic */Audioplayer_1588244059_0bb6280295	this$0;
	final/* synthetic */AudioItem						val$item;
	
	AudioplayerActivity$16(
			Audioplayer_1588244059_0bb6280295 this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void onLoaded(LoadResult loadResult) {
		Audioplayer_1588244059_0bb6280295.handleLoadResult(this.this$0, this.val$item, loadResult);
	}
	
	@Override
	public final void onError(String error, int errorCode) {
		// Only codes -3 and -1 record the message; other codes are ignored.
		if (errorCode == -3 ||
				errorCode == -1) {
			this.this$0.progressMessage = error;
		}
	}
}
