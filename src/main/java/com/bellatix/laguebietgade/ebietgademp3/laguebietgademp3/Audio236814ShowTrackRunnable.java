package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * This opens dialog 2 for the captured item without track info. Every tag except title and
 * description starts blank.
 */
final class Audio236814ShowTrackRunnable implements Runnable {
    final AudioItem item;
    final Audio236814 activity;

    Audio236814ShowTrackRunnable(Audio236814 audio236814, AudioItem audioItem) {
        this.activity = audio236814;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The calls run in a different order from the TrackInfoListener path: the item is cleared
        // before the fields are set.
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
