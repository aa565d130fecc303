package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * Fills the owner's track fields from fetched info, then shows dialog 2 after removing dialog 3.
 */
final class TrackInfoCallback implements TrackInfoListener {

	final Audio236816 owner;
	final AudioItem item;

	TrackInfoCallback(final Audio236816 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio236816.access$5100(owner);
		owner.trackTitle = item.title;
		// Without info, artist, album and year are empty, so only title and path have values.
		if (trackInfo != null) {

			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;

		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackComment = "";
		owner.trackPath = item.path;
		Audio236816.access$4900(owner);
		owner.trackInfoShowing = true;
		Audio236816.access$5300(owner);
		owner.showDialog(2);

	}
}
