/*
 * Relays a track metadata fetch back to the owning Audio236811 activity: a result goes to
 * showTrackInfo with the requested item, while an error clears the pending task and runs the error
 * handling.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class MetadataCallback implements TrackMetadataFetcher.FetchListener {
    final Audio236811 owner;
    final AudioItem item;

    MetadataCallback(Audio236811 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        final Audio236811 activity = owner;
        activity.showTrackInfo(item, result);
    }

    /**
     * Only codes -3 and -1 keep the failing stream's URL in lastBadHtml. Every failure closes the
     * progress and says so.
     */
    @Override
    public final void onError(String error, int code) {
        switch (code) {
            case -3:
            case -1:
                final Audio236811 activity = owner;
                activity.lastBadHtml = error;
                break;
            default:
                break;
        }
        owner.metadataTask = null;
        // run() is called directly, so the error handling runs on whatever thread delivered
        // onError.
        new TrackInfoErrorRunnable(owner).run();
    }
}
