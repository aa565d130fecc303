package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class TrackMetadataCallback implements TrackMetadataFetcher.FetchListener {

	final AudioItem item;
	final Audio236805 activity;
	
	TrackMetadataCallback(Audio236805 audio236805, AudioItem audioitem)
	{
		activity = audio236805;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata cv)
	{
		activity.showTrackInfo(item, cv);
	}

	@Override
	public final void onError(String html, int whatHappened)
	{
		// Only codes -3 and -1 (no status page, or no server) keep the failing stream's URL on the
		// activity, so it is not asked again. Every failure closes the progress and says so.
		switch( whatHappened ) {
			case -3:
			case -1:
				activity.lastBadHtml = html;
				break;
			default:
				break;
		}
		activity.trackInfoTask = null;
		new TrackInfoErrorRunnable(activity).run();

	}
}
