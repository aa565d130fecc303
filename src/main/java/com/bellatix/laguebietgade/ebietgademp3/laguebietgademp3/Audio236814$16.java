package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * This listener forwards a fetched track for the captured item to the activity.
 */
final class Audio236814$16 implements TrackFetcher.FetchListener {
    final AudioItem item;
    final Audio236814 this$0;

    Audio236814$16(Audio236814 audio236814, AudioItem audioItem) {
        this.this$0 = audio236814;
        this.item = audioItem;
    }

    @Override
    public final void onTrackFetched(TrackMetadata trackMetadata) {
        Audio236814.access$3100(this.this$0, this.item, trackMetadata);
    }

    @Override
    public final void onStatus(String str, int i) {
        // Only codes -3 and -1 store the message in fetchErrorMessage. All other codes are
        // ignored.
        switch (i) {
            case -3:
            case -1:
                this.this$0.fetchErrorMessage = str;
                return;
            default:
                return;
        }
    }
}
