package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * This receives track info and then opens dialog 2 with the tag fields filled in.
 */
final class Audio236814$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio236814 this$0;

    Audio236814$17(Audio236814 audio236814, AudioItem audioItem) {
        this.this$0 = audio236814;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first so it is gone before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the editor, with artist, album and year blank. Title and
        // description always come from the item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        // This is set before showDialog so the dialog opens in tag-editing mode.
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
