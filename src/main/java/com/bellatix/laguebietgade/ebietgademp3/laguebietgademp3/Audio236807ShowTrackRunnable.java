/*
 * Runnable that fills the Audio236807 track-info fields from an AudioItem's title and description
 * only, blanks the artist, album, year and shoutcast fields, then removes dialog 3 and shows
 * dialog 2.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class Audio236807ShowTrackRunnable implements Runnable
{
	final AudioItem item;
	
	Audio236807ShowTrackRunnable(Audio236807 audio1, AudioItem audioitem)
	{
		super();
		this.audio = audio1;
		item = audioitem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoState();
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoFields();
		audio.showingTrackInfo = true;	
		audio.showDialog(2);
	}

	final Audio236807 audio;
}
