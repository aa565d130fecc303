/*
 * Closes dialog 3 and shows a long toast that track info is unavailable;
 * Audio236808MetadataFetchCallback runs it on every fetch error.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.widget.Toast;

final class Audio236808TrackInfoErrorRunnable implements Runnable {
	final Audio236808 activity;

	Audio236808TrackInfoErrorRunnable(final Audio236808 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
