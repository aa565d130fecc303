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
    	Audio236812.access$5100(this$0);
        Audio236812.access$5300(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = this$0.trackAlbum = this$0.trackYear = this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio236812.access$4900(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
