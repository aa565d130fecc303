/*
 * Handles the answer of a track-info lookup for one captured item: it closes dialog 3, drops the
 * pending task, fills the screen's track-info fields, resets their scroll and opens dialog 2 to
 * show them.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class Audio236808TrackInfoCallback implements TrackInfoListener {
	final Audio236808 activity;
	final AudioItem item;

	Audio236808TrackInfoCallback(final Audio236808 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.pendingTask = null;
		this.activity.trackInfoTitle = this.item.title;
		// Without trackInfo, artist, album and year stay blank rather than null.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.pendingItem = null;
		this.activity.showDialog(2);
	}
}
