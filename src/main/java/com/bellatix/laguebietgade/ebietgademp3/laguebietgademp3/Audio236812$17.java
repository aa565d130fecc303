package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class Audio236812$17 implements LoadCallback {
    final Audio236812 this$0;
    final AudioItem val$item;

    Audio236812$17(Audio236812 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    final public void onLoaded(TrackInfo info) {
        this$0.removeDialog(3);
        Audio236812.access$5100(this$0);
        this$0.trackTitle = val$item.title;
        // A null info clears artist, album and year so the previous track's values never show.
        if(info != null) {
        	this$0.trackArtist = info.artist;
        	this$0.trackAlbum = info.album;
        	this$0.trackYear = info.year;
        } else {
        	this$0.trackArtist = this$0.trackAlbum = this$0.trackYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio236812.access$4900(this$0);
        // Set before showDialog so the dialog sees the flag.
        this$0.showingTrackInfo = true;
        Audio236812.access$5300(this$0);
        this$0.showDialog(2);
    }
}
