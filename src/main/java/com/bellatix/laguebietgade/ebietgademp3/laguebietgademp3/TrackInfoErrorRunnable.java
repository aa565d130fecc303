/*
 * Removes dialog 3 on the activity and shows a long toast with the unable_to_get_track_info
 * string; no other activity state changes.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final AndromoActivity activity;
	
	TrackInfoErrorRunnable(AndromoActivity audio236805)
	{
		activity = audio236805;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
