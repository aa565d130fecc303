/*
 * Closes dialog 3, drops the owner's pending task and item, then opens dialog 2 for the item with
 * only its title and description.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * Shows the track info dialog
 * without any fetched details
 */
final class Audio236816ShowTrackInfoRunnable implements Runnable {
	final Audio236816 owner;
	final AudioItem item;

	Audio236816ShowTrackInfoRunnable(final Audio236816 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// The tags that were not fetched get empty strings rather than null, and the shoutcast
		// field is cleared too.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Scroll goes back to zero and showingTrackInfo is set before showDialog(2), which runs
		// last.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);

	}

}
