package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class Audio236811TrackInfoLoadedListener implements TrackInfoListener {
    final Audio236811 owner;
    final AudioItem item;

    Audio236811TrackInfoLoadedListener(Audio236811 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Closes dialog 3 and opens detail dialog 2. A null track leaves artist, album and year as
     * empty strings instead of null.
     */
    @Override
    public final void onTrackInfo(TrackInfo track) {
        Audio236811 activity = owner;
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.trackInfoTitle = item.title;
        if (track != null) {
            activity.trackInfoArtist = track.artist;
            activity.trackInfoAlbum = track.album;
            activity.trackInfoYear = track.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The status field is always empty here, even when a track was loaded.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
