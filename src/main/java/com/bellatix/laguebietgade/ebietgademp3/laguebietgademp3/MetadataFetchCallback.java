package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * This class defines what to do
 * upon results or errors of track
 * metadata fetching
 */
final class MetadataFetchCallback implements FetchListener {

	/**
	 * The owner receives metadata results and keeps the last error text in fetchError.
	 */
	final Audio236816 owner;
	final AudioItem item;

	MetadataFetchCallback(final Audio236816 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result) {
		Audio236816.access$3100(owner, item, result);
	}


	@Override
	public final void onError(String error, final int requestCode) {
		// Only request codes -3 and -1 record the error on the owner; other codes are ignored.
		switch (requestCode) {
		case -3:
		case -1:
			owner.fetchError = error;
			break;
		default:
			break;
		}
	}

}
