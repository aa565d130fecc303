package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * TrackLoadCallback
 * 
 * receives the result of fetching track metadata for an audio item
 *
 */

final class TrackLoadCallback implements TrackMetadataFetcher.FetchListener {

	final Audio236817 audio;
	final AudioItem item;
	
	TrackLoadCallback(Audio236817 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * The item is passed back so the metadata is matched to the track it was requested for.
	 */
	@Override
	public final void onResult(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// only these error codes (no status page, or no server) keep the failing stream's URL, so
		// it is not asked again; every failure closes the progress and says so
		switch (errorCode) {
		// Any other code leaves lastHtml unchanged.
		case -3:
		case -1:
			audio.lastHtml = message;
			break;
		}
		audio.trackInfoTask = null;
		new ErrorToastRunnable(audio).run();
	}

}
