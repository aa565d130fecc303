/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable; the metadata callback
 * runs it on any fetch error.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.widget.Toast;

final class Audio236818TrackInfoErrorRunnable implements Runnable {

	final Audio236818 activity;

	Audio236818TrackInfoErrorRunnable(Audio236818 arg) {
		activity = arg;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
