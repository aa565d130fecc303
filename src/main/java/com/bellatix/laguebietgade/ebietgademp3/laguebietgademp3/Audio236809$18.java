package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * Fills the same fields as Audio236809$17 does for a null TrackInfo, but calls access$5300 before
 * setting them.
 */
final class Audio236809$18 implements Runnable {
    final Audio236809 outer;
	final AudioItem item;

	Audio236809$18(Audio236809 player, AudioItem audioItem) {
		outer = player;
		item = audioItem;
	}

	@Override
	public final void run() {
	      outer.removeDialog(3);
	      Audio236809.access$5100(outer);
	      Audio236809.access$5300(outer);
	      outer.infoTitle = item.title;
	      outer.infoArtist = "";
	      outer.infoAlbum = "";
	      outer.infoGenre = "";
	      outer.infoComment = "";
	      outer.infoDescription = item.description;
	      Audio236809.access$4900(outer);
	      outer.trackInfoReady = true;
	      outer.showDialog(2);
	}
}
