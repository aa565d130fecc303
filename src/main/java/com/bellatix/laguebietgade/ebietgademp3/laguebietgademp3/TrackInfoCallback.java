/*
 * Takes a TrackInfo result, copies it with the item's title and description into the activity's
 * track-info fields, then removes dialog 3 and shows dialog 2. Unlike ShowTrackRunnable, it fills
 * artist, album and year from the result.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio236806 activity;
    final AudioItem item;

    TrackInfoCallback(Audio236806 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);

        activity.trackInfoTask = null;

        activity.trackInfoTitle = item.title;

        // A null result still shows dialog 2, with artist, album and year set to empty strings
        // rather than null.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        // The pending item is cleared only after the fields are set, while ShowTrackRunnable
        // clears it before filling them.
        activity.gettingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
