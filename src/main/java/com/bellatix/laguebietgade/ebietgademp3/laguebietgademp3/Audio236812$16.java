package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * Passes a metadata fetch result for the given item back to the activity.
 */
final class Audio236812$16 implements TrackMetadataFetcher.FetchListener {
    final Audio236812 this$0;
    final AudioItem val$item;

    Audio236812$16(Audio236812 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    final public void onResult(TrackMetadata mediaResult) {
    	this$0.showTrackInfo(val$item, mediaResult);
    }

    @Override
    public final void onError(String errorMessage, int code) {
        // Only codes -1 and -3 (no server, or no status page) store the failing stream's URL on
        // the activity, so it is not asked again. Every failure closes the progress and says so.
        switch(code) {
        case -3:
        case -1:
        	this$0.lastBadHtml = errorMessage; // remember the failing stream
            break;
            default:
                break;
        }
        this$0.trackInfoTask = null;
        new Audio236812$19(this$0).run();
    }
}
