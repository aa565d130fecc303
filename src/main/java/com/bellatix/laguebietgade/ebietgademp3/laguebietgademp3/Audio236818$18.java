package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * Fallback path: shows the same dialog as the track-info listener, but with only the item's title
 * and path filled.
 */
final class Audio236818$18 implements Runnable {

	final /* synthetic */ Audio236818 activity;
	final /* synthetic */ AudioItem item;

	Audio236818$18(Audio236818 arg1, AudioItem arg2) {
		activity = arg1;
		item = arg2;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		Audio236818.access$5100(activity);

		Audio236818.access$5300(activity);

		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoPath = item.path;
		Audio236818.access$4900(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
