package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class Audio236808MetadataFetchCallback implements TrackMetadataFetcher.FetchListener {
	final Audio236808 activity;
	final AudioItem item;

	Audio236808MetadataFetchCallback(final Audio236808 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		this.activity.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String errorString, int resourceId) {
		// Only codes -3 and -1 (no status page, or no server) keep the failing stream's URL, so it
		// is not asked again. Every failure closes the progress and says so.
		switch (resourceId) {
		case -3:
		case -1:
			this.activity.lastErrorHtml = errorString;
		default:
			break;
		}
		this.activity.pendingTask = null;
		new Audio236808TrackInfoErrorRunnable(this.activity).run();
	}
}
