/*
 * Fills the activity's track-info fields from the item alone, blanking artist, album, year and
 * shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class ShowTrackRunnable implements Runnable {
    final Audio236806 activity;
    final AudioItem item;

    ShowTrackRunnable(Audio236806 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.trackInfoScrollY = 0;

        // The flag is set before showDialog(2), so it is already true when dialog 2 is shown.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
