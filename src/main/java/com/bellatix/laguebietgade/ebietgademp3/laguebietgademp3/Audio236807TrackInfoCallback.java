/*
 * LoadCallback that fills Audio236807's track-info fields from a TrackInfo result, then swaps
 * dialog 3 for dialog 2. Title and description always come from the AudioItem, and the shoutcast
 * field is always blanked.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class Audio236807TrackInfoCallback implements LoadCallback
{
	final AudioItem item;
	
	Audio236807TrackInfoCallback(Audio236807 audio1, AudioItem audioitem)
	{
		super();
		this.audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onInfo(TrackInfo trackinfo) {
		audio.removeDialog(3);
		audio.clearTrackInfoState();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackinfo != null) {
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.resetTrackInfo();
		audio.showDialog(2);
	}

	final Audio236807 audio;
}
