/*
 * Fills the player activity's track-info fields when a lookup finishes, taking title and
 * description from the item and artist, album and year from the result, then replaces dialog 3
 * with dialog 2.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class Audio236809TrackInfoCallback implements TrackInfoListener {
    final Audio236809 outer;
	final AudioItem item;

	Audio236809TrackInfoCallback(Audio236809 player, AudioItem audioItem) {
		outer = player;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		outer.showDialog(2);
	}
}
