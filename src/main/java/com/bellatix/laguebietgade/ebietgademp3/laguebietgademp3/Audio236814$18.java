package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * This opens dialog 2 for the captured item without track info. Every tag except title and
 * description starts blank.
 */
final class Audio236814$18 implements Runnable {
    final AudioItem item;
    final Audio236814 this$0;

    Audio236814$18(Audio236814 audio236814, AudioItem audioItem) {
        this.this$0 = audio236814;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The calls run in a different order from the TrackInfoListener path: the item is cleared
        // before the fields are set.
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
