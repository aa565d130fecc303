package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * This listener forwards a fetched track for the captured item to the activity.
 */
final class Audio236814MetadataFetchCallback implements TrackMetadataFetcher.FetchListener {
    final AudioItem item;
    final Audio236814 activity;

    Audio236814MetadataFetchCallback(Audio236814 audio236814, AudioItem audioItem) {
        this.activity = audio236814;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String error, int requestCode) {
        // Every failure closes the progress and says so. Only codes -3 and -1 (no status page, or
        // no server) store the failing stream's URL in lastHtml, so it is not asked again.
        this.activity.trackInfoTask = null;
        new Audio236814TrackInfoErrorRunnable(this.activity).run();
        switch (requestCode) {
            case -3:
            case -1:
                this.activity.lastHtml = error;
                return;
            default:
                return;
        }
    }
}
