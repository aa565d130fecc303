package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * Fallback path: shows the same dialog as the track-info listener, but with only the item's title
 * and description filled.
 */
final class Audio236818ShowTrackRunnable implements Runnable {

	final Audio236818 activity;
	final AudioItem item;

	Audio236818ShowTrackRunnable(Audio236818 arg1, AudioItem arg2) {
		activity = arg1;
		item = arg2;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		activity.trackInfoTask = null;

		activity.pendingTrackItem = null;

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
