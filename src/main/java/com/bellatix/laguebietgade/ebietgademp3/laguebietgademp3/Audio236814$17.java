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
        Audio236814.access$5100(this.this$0);
        this.this$0.tagTitle = this.item.title;
        // A null trackInfo still opens the editor, with artist, album and genre blank. Title and
        // path always come from the item.
        if (trackInfo != null) {
            this.this$0.tagArtist = trackInfo.artist;
            this.this$0.tagAlbum = trackInfo.album;
            this.this$0.tagGenre = trackInfo.genre;
        } else {
            this.this$0.tagArtist = "";
            this.this$0.tagAlbum = "";
            this.this$0.tagGenre = "";
        }
        this.this$0.tagComment = "";
        this.this$0.tagPath = this.item.path;
        Audio236814.access$4900(this.this$0);
        // This is set before showDialog so the dialog opens in tag-editing mode.
        this.this$0.editingTags = true;
        Audio236814.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
