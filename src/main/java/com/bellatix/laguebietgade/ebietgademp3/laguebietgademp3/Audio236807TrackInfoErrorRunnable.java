/*
 * Runnable that removes dialog 3 and shows a long toast with unable_to_get_track_info, using the
 * Audio236807 instance as the Toast context.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.widget.Toast;

final class Audio236807TrackInfoErrorRunnable implements Runnable
{
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio236807 audio;

	Audio236807TrackInfoErrorRunnable(Audio236807 audio1)
	{
		super();
		audio = audio1;
	}
}
