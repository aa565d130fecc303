package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class DownloadCallback implements TrackMetadataFetcher.FetchListener {
    final Audio236806 activity;
    final AudioItem item;

    DownloadCallback(Audio236806 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int type) {
        // Only error types -3 and -1 (no status page, or no server) keep the failing stream's URL
        // on the activity, so it is not asked again. Every failure closes the progress and says so.
        switch(type) {
        case -3:
        case -1:
            activity.lastBadHtml = html;
            break;
        default:
            break;
        }
        activity.trackInfoTask = null;
        new TrackInfoErrorRunnable(activity).run();
    }
}
