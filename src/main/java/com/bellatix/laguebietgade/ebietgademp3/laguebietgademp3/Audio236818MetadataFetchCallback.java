package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * Forwards fetched metadata, together with the captured item, to the activity.
 */
final class Audio236818MetadataFetchCallback implements TrackMetadataFetcher.FetchListener {

	final Audio236818 activity;
	final AudioItem item;

	Audio236818MetadataFetchCallback(Audio236818 arg1, AudioItem arg2) {
		activity = arg1;
		item = arg2;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String error, int httpCode) {
		// Only codes -3 and -1 (no status page, or no server) record the failing stream's URL on
		// the activity, so it is not asked again. Every failure closes the progress and says so.
		switch (httpCode) {
		case -3:
		case -1:
			activity.lastBadHtml = error;
			break;
		}
		activity.trackInfoTask = null;
		new Audio236818TrackInfoErrorRunnable(activity).run();
	}

}
