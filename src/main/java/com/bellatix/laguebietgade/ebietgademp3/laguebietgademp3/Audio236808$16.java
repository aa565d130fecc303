package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class Audio236808$16 implements TrackMetadataFetcher.FetchListener {
	final /* synthetic */ Audio236808 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio236808$16(final Audio236808 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		this.this$0.showTrackInfo(this.val$item, metadata);
	}

	@Override
	public final void onError(String errorString, int resourceId) {
		// Only codes -3 and -1 (no status page, or no server) keep the failing stream's URL, so it
		// is not asked again. Every failure closes the progress and says so.
		switch (resourceId) {
		case -3:
		case -1:
			this.this$0.lastErrorHtml = errorString;
		default:
			break;
		}
		this.this$0.pendingTask = null;
		new Audio236808$19(this.this$0).run();
	}
}
