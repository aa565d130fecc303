package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * Passes a metadata fetch result for the given item back to the activity.
 */
final class Audio236812MetadataFetchCallback implements TrackMetadataFetcher.FetchListener {
    final Audio236812 activity;
    final AudioItem item;

    Audio236812MetadataFetchCallback(Audio236812 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    final public void onResult(TrackMetadata mediaResult) {
    	activity.showTrackInfo(item, mediaResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -1 and -3 (no server, or no status page) store the failing stream's URL on
        // the activity, so it is not asked again. Every failure closes the progress and says so.
        switch(code) {
        case -3:
        case -1:
        	activity.lastBadHtml = url; // remember the failing stream
            break;
            default:
                break;
        }
        activity.trackInfoTask = null;
        new Audio236812TrackInfoErrorRunnable(activity).run();
    }
}
