package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio236811 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio236811 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Opens the same detail dialog as TrackInfoLoadedListener without track data. Only the title
     * and file come from the item.
     */
    @Override
    public final void run() {
        Audio236811 activity = owner;
        activity.removeDialog(3);
        activity.logTrackListened();
        activity.applyFullscreen();
        activity.detailTitle = item.title;
        activity.detailArtist = "";
        activity.detailAlbum = "";
        activity.detailGenre = "";
        activity.detailComment = "";
        activity.detailFile = item.file;
        activity.checkTrackListened();
        activity.detailDialogShown = true;
        activity.showDialog(2);
    }
}
