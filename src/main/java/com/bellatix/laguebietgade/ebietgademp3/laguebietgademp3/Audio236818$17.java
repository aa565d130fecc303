package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * Fills the activity's info fields from the lookup result, then shows dialog 2 in place of dialog
 * 3.
 */
final class Audio236818$17 implements TrackInfoListener {

	final /* synthetic */ Audio236818 activity;
	final /* synthetic */ AudioItem item;

	Audio236818$17(Audio236818 arg1, AudioItem arg2) {
		activity = arg1;
		item = arg2;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);

		Audio236818.access$5100(activity);

		activity.infoTitle = item.title;
		// A null result blanks artist, album and genre, so the dialog never receives null strings.
		// The title and path always come from the item.
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoGenre = trackInfo.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoPath = item.path;
		Audio236818.access$4900(activity);
		activity.showingTrackInfo = true;
		Audio236818.access$5300(activity);
		activity.showDialog(2);
	}

}
