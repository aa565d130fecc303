package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class TrackInfoLoadedListener implements LoadCallback {
    final Audio236811 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio236811 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Closes dialog 3 and opens detail dialog 2. A null track leaves artist, album and genre as
     * empty strings instead of null.
     */
    @Override
    public final void onLoaded(TrackInfo track) {
        Audio236811 activity = owner;
        activity.removeDialog(3);
        activity.logTrackListened();
        activity.detailTitle = item.title;
        if (track != null) {
            activity.detailArtist = track.artist;
            activity.detailAlbum = track.album;
            activity.detailGenre = track.genre;
        } else {
            activity.detailArtist = "";
            activity.detailAlbum = "";
            activity.detailGenre = "";
        }
        // The comment field is always empty here, even when a track was loaded.
        activity.detailComment = "";
        activity.detailFile = item.file;
        activity.checkTrackListened();
        activity.detailDialogShown = true;
        activity.applyFullscreen();
        activity.showDialog(2);
    }
}
