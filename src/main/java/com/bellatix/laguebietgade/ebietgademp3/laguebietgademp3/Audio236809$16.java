package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * Bound to one item; a metadata result is passed to the player together with that item.
 */
final class Audio236809$16 implements TrackMetadataFetcher.FetchListener {
    final Audio236809 outer;
	final AudioItem item;

	Audio236809$16(Audio236809 player, AudioItem audioItem) {
		outer = player;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		Audio236809.access$3100(outer, item, metadata);
	}

	@Override
	public final void onError(String result, int kind) {
		// Only these error kinds keep the message for display
		switch (kind) {
			case -3 :
			case -1 :
				outer.trackAccessError = result;
				break;
			// Other kinds leave trackAccessError as it was.
			default :
				break;
		}
	}
}
