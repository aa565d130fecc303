package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class DownloadCallback implements FetchListener {
    final Audio236806 activity;
    final AudioItem item;

    DownloadCallback(Audio236806 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onFetched(TrackMetadata info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int type) {
        // Only error types -3 and -1 keep the HTML on the activity. Every other type is ignored.
        switch(type) {
        case -3:
        case -1:
            activity.lastBadHtml = html;
            break;
        default:
            break;
        }
    }
}
