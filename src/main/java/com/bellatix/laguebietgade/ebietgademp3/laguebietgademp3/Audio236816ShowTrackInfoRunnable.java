package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * Shows the track info dialog
 * without any fetched details
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio236816 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audio236816 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio236816.access$5100(owner);
		Audio236816.access$5300(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackComment = "";
		owner.trackPath = item.path;
		Audio236816.access$4900(owner);
		owner.trackInfoShowing = true;
		owner.showDialog(2);

	}

}
