package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class Audio236815TrackMetadataCallback implements TrackMetadataFetcher.FetchListener {
    final AudioItem item;
    final Audio236815 owner;

    Audio236815TrackMetadataCallback(Audio236815 audio236815, AudioItem audioitem) {
        owner = audio236815;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String tag, int result) {
        // Codes -3 and -1 (no status page, or no server) keep the failing stream's URL, so it is
        // not asked again. Every failure closes the progress and says so.
        switch (result) {
            default: break;
            case -3:
            case -1:
                owner.lastErrorHtml = tag;
                break;
        }
        owner.trackInfoTask = null;
        new TrackInfoErrorRunnable(owner).run();
    }
}
