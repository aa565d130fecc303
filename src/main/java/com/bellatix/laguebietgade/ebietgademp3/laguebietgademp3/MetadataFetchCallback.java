package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * This class defines what to do
 * upon results or errors of track
 * metadata fetching
 */
final class MetadataFetchCallback implements TrackMetadataFetcher.FetchListener {

	/**
	 * The owner receives metadata results and keeps the last failing stream in lastTrackInfoHtml.
	 */
	final Audio236816 owner;
	final AudioItem item;

	MetadataFetchCallback(final Audio236816 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result) {
		owner.showTrackInfo(item, result);
	}


	@Override
	public final void onError(String error, final int requestCode) {
		// Only request codes -3 and -1 (no status page, or no server) record the failing stream's
		// URL on the owner, so it is not asked again. Every failure closes the progress and says so.
		switch (requestCode) {
		case -3:
		case -1:
			owner.lastTrackInfoHtml = error;
			break;
		default:
			break;
		}
		owner.trackInfoTask = null;
		new TrackInfoErrorRunnable(owner).run();
	}

}
