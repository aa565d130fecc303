package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class Audio236808$17 implements TrackInfoListener {
	final /* synthetic */ Audio236808 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio236808$17(final Audio236808 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Title and description always come from the item. Artist, album and year come from
		// trackInfo and are blanked when it is null.
		this.this$0.removeDialog(3);
		this.this$0.pendingTask = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingItem = null;
		// Dialog 3 is removed first and dialog 2 is shown last, after every field is set.
		this.this$0.showDialog(2);
	}
}
