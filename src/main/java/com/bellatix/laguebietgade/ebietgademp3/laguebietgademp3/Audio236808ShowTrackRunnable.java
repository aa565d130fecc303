package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class Audio236808ShowTrackRunnable implements Runnable {
	final Audio236808 activity;
	final AudioItem item;

	Audio236808ShowTrackRunnable(final Audio236808 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This fills the same fields as the null-trackInfo case of Audio236808TrackInfoCallback, but calls
		// clears the pending item before setting them rather than after the scroll reset.
		this.activity.removeDialog(3);
		this.activity.pendingTask = null;
		this.activity.pendingItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
