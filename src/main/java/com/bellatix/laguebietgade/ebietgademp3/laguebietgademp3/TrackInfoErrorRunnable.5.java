package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.widget.Toast;

/**
 * If track info can't be fetched, it shows
 * a Toast error message
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Audio236816 owner;

	TrackInfoErrorRunnable(final Audio236816 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// The dialog is removed first so it does not stay open behind the toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();

	}
}
