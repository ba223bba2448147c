package com.branerix.hrbremix;

/**
 * Passes loaded data on to fetchArtistTrackInfo() for the captured item.
 */
final class AudioplayerActivity$16 implements DataLoader.LoadListener {
	final/* synthetic */AudioplayerActivity	this$0;
	final/* synthetic */AudioItem						val$item;
	
	AudioplayerActivity$16(
			AudioplayerActivity this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void onLoaded(LoadResult loadResult) {
		this.this$0.fetchArtistTrackInfo(this.val$item, loadResult);
	}
	
	@Override
	public final void onError(String error, int errorCode) {
		// Only codes -3 and -1 record the message; other codes are ignored.
		if (errorCode == -3 ||
				errorCode == -1) {
			this.this$0.infoError = error;
		}
	}
}
