/*
 * Opens track dialog 2 for one item without fetched tags: dialog 3 is closed, the pending task and
 * item are dropped, and only title and description are filled.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class Audio236812ShowTrackRunnable implements Runnable {
    final Audio236812 activity;
    final AudioItem item;

    Audio236812ShowTrackRunnable(Audio236812 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    final public void run() {
    	activity.removeDialog(3);
    	activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // The chained assignment sets all four fields to the same empty string, so none are left
        // null.
        activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // Every field and the flag are set before showDialog(2), which runs last.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
