package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class Audio236808$18 implements Runnable {
	final /* synthetic */ Audio236808 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio236808$18(final Audio236808 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		// This fills the same fields as the null-trackInfo case of Audio236808$17, but calls
		// clears the pending item before setting them rather than after the scroll reset.
		this.this$0.removeDialog(3);
		this.this$0.pendingTask = null;
		this.this$0.pendingItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
