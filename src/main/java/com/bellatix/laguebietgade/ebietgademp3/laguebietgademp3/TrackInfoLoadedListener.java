/*
 * Takes the track-info result for one audio item, fills the activity's track-info fields with the
 * item's title and description and the result's artist, album and year, then shows dialog 2.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class TrackInfoLoadedListener implements TrackInfoListener {

	final AudioItem item;
	final Audio236805 activity;
	
	TrackInfoLoadedListener(Audio236805 audio236805, AudioItem audioitem)
	{
		activity = audio236805;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// so values from an earlier track do not remain.
		if( trackinfo != null ) {
				activity.trackInfoArtist = trackinfo.artist;
				activity.trackInfoAlbum = trackinfo.album;
				activity.trackInfoYear = trackinfo.year;
		} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrack = null;
		activity.showDialog(2);
	}
}
