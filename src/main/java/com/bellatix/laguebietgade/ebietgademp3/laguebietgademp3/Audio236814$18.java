package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * This opens dialog 2 for the captured item without track info. Every tag except title and path
 * starts blank.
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
        // The calls run in a different order from the TrackInfoListener path: access$5300 runs
        // before the fields are set.
        Audio236814.access$5100(this.this$0);
        Audio236814.access$5300(this.this$0);
        this.this$0.tagTitle = this.item.title;
        this.this$0.tagArtist = "";
        this.this$0.tagAlbum = "";
        this.this$0.tagGenre = "";
        this.this$0.tagComment = "";
        this.this$0.tagPath = this.item.path;
        Audio236814.access$4900(this.this$0);
        this.this$0.editingTags = true;
        this.this$0.showDialog(2);
    }
}
