/*
 * Receives the track info result for an item: it clears the owner's pending task, closes dialog 3,
 * fills the owner's track info fields from the item and the result, and then opens dialog 2.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class Audio236816TrackInfoCallback implements TrackInfoListener {

	final Audio236816 owner;
	final AudioItem item;

	Audio236816TrackInfoCallback(final Audio236816 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// Without info, artist, album and year are empty, so only title and description have values.
		if (trackInfo != null) {

			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;

		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Resetting the scroll position makes the new info start at the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);

	}
}
