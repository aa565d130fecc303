package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * Forwards fetched metadata, together with the captured item, to the activity.
 */
final class Audio236818$16 implements TrackMetadataFetcher.FetchListener {

	final /* synthetic */ Audio236818 activity;
	final /* synthetic */ AudioItem item;

	Audio236818$16(Audio236818 arg1, AudioItem arg2) {
		activity = arg1;
		item = arg2;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		Audio236818.access$3100(activity, item, metadata);
	}

	@Override
	public final void onError(String error, int httpCode) {
		// Only codes -3 and -1 record the error text on the activity. All other codes are ignored.
		switch (httpCode) {
		case -3:
		case -1:
			activity.fetchError = error;
			break;
		}
	}

}
