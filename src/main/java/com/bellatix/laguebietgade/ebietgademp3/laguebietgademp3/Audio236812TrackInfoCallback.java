/*
 * Takes a track-info lookup's answer for one item, closes dialog 3, clears trackInfoTask and fills
 * the Audio236812 screen's track-info fields, then opens dialog 2.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class Audio236812TrackInfoCallback implements TrackInfoListener {
    final Audio236812 activity;
    final AudioItem item;

    Audio236812TrackInfoCallback(Audio236812 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    final public void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        if(info != null) {
        	activity.trackInfoArtist = info.artist;
        	activity.trackInfoAlbum = info.album;
        	activity.trackInfoYear = info.year;
        } else {
        	// The chained assignment blanks artist, album and year together when no info came
        	// back.
        	activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Cleared last, just before the dialog opens.
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
