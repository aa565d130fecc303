package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class Audio236809$17 implements TrackInfoListener {
    final Audio236809 outer;
	final AudioItem item;

	Audio236809$17(Audio236809 player, AudioItem audioItem) {
		outer = player;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		Audio236809.access$5100(outer);
		outer.infoTitle = item.title;
		// A null info still opens dialog 2, with blank artist, album and genre rather than the
		// previous values.
		if (info != null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		}
		else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audio236809.access$4900(outer);
		// Set only after all info fields are filled, just before the dialog is shown.
		outer.trackInfoReady = true;
		Audio236809.access$5300(outer);
		outer.showDialog(2);
	}
}
