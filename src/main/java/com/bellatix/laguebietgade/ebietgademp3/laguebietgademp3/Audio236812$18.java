package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class Audio236812$18 implements Runnable {
    final Audio236812 this$0;
    final AudioItem val$item;

    Audio236812$18(Audio236812 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    final public void run() {
    	this$0.removeDialog(3);
    	this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = this$0.trackInfoAlbum = this$0.trackInfoYear = this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
