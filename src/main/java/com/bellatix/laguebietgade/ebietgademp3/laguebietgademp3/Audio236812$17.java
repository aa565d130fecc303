package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class Audio236812$17 implements TrackInfoListener {
    final Audio236812 this$0;
    final AudioItem val$item;

    Audio236812$17(Audio236812 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    final public void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // A null info clears artist, album and year so the previous track's values never show.
        if(info != null) {
        	this$0.trackInfoArtist = info.artist;
        	this$0.trackInfoAlbum = info.album;
        	this$0.trackInfoYear = info.year;
        } else {
        	this$0.trackInfoArtist = this$0.trackInfoAlbum = this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog so the dialog sees the flag.
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }
}
