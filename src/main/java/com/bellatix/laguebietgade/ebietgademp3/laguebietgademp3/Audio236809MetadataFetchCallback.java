package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * Bound to one item; a metadata result is passed to the player together with that item.
 */
final class Audio236809MetadataFetchCallback implements TrackMetadataFetcher.FetchListener {
    final Audio236809 outer;
	final AudioItem item;

	Audio236809MetadataFetchCallback(Audio236809 player, AudioItem audioItem) {
		outer = player;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String result, int kind) {
		// Only these error kinds (no status page, or no server) keep the failing stream's URL, so it
		// is not asked again. Every failure closes the progress and says so.
		switch (kind) {
			case -3 :
			case -1 :
				outer.lastBadHtml = result;
				break;
			// Other kinds leave lastBadHtml as it was.
			default :
				break;
		}
		outer.trackInfoTask = null;
		new Audio236809TrackInfoErrorRunnable(outer).run();
	}
}
