/*
 * Receives the track-info answer for one item on the Audio236814 screen: it closes dialog 3,
 * clears trackInfoTask, copies the item's title and description and any artist, album and year
 * into the screen's fields, then opens dialog 2.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class Audio236814TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio236814 activity;

    Audio236814TrackInfoCallback(Audio236814 audio236814, AudioItem audioItem) {
        this.activity = audio236814;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the editor, with artist, album and year blank. Title and
        // description always come from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is always blank on this path, whatever the answer holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll restarts at 0 for each answer, so no earlier position carries over.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoItem = null;
        this.activity.showDialog(2);
    }
}
