package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class TrackMetadataCallback implements TrackMetadataExtractor.FetchListener {

	final AudioItem item;
	final Audio236805 activity;
	
	TrackMetadataCallback(Audio236805 audio236805, AudioItem audioitem)
	{
		activity = audio236805;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata cv)
	{
		activity.showTrackInfo(item, cv);
	}

	@Override
	public final void onMetadataError(String html, int whatHappened)
	{
		// Only codes -3 and -1 keep the returned HTML on the activity. Every other error code is
		// dropped.
		switch( whatHappened ) {
			case -3:
			case -1:
				activity.lastBadHtml = html;
				break;
			default:
				break;
		}

	}
}
