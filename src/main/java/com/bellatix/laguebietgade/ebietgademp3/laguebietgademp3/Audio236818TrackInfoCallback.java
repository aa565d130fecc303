package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * Fills the activity's info fields from the lookup result, then shows dialog 2 in place of dialog
 * 3.
 */
final class Audio236818TrackInfoCallback implements TrackInfoListener {

	final Audio236818 activity;
	final AudioItem item;

	Audio236818TrackInfoCallback(Audio236818 arg1, AudioItem arg2) {
		activity = arg1;
		item = arg2;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);

		activity.trackInfoTask = null;

		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so the dialog never receives null strings.
		// The title and description always come from the item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}

}
