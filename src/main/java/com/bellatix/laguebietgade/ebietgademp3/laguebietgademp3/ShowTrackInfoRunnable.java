/*
 * Fills the activity's track-info fields from the audio item alone, with artist, album, year and
 * shoutcast left blank, clears the pending request, then removes dialog 3 and shows dialog 2.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class ShowTrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Audio236805 activity;
	
	ShowTrackInfoRunnable(Audio236805 audio236805, AudioItem audioitem)
	{
		activity = audio236805;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Clearing the task and the pending track before showing the dialog marks the request as
		// finished.
		activity.trackInfoTask = null;
		activity.pendingTrack = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
