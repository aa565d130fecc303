package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio236811 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio236811 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Opens the same detail dialog as Audio236811TrackInfoLoadedListener without track data. Only
     * the title and file come from the item.
     */
    @Override
    public final void run() {
        Audio236811 activity = owner;
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
