/*
 * Removes dialog 3 from the player activity and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.widget.Toast;

final class Audio236809TrackInfoErrorRunnable implements Runnable {
    final Audio236809 outer;

	Audio236809TrackInfoErrorRunnable(Audio236809 player) {
		outer = player;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
