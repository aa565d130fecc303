package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * Fills the same fields as Audio236809TrackInfoCallback does for a null TrackInfo, but clears the item before
 * setting them.
 */
final class Audio236809ShowTrackRunnable implements Runnable {
    final Audio236809 outer;
	final AudioItem item;

	Audio236809ShowTrackRunnable(Audio236809 player, AudioItem audioItem) {
		outer = player;
		item = audioItem;
	}

	@Override
	public final void run() {
	      outer.removeDialog(3);
	      outer.trackInfoTask = null;
	      outer.trackInfoItem = null;
	      outer.trackInfoTitle = item.title;
	      outer.trackInfoArtist = "";
	      outer.trackInfoAlbum = "";
	      outer.trackInfoYear = "";
	      outer.trackInfoShoutcast = "";
	      outer.trackInfoDescription = item.description;
	      outer.trackInfoScrollY = 0;
	      outer.showingTrackInfo = true;
	      outer.showDialog(2);
	}
}
