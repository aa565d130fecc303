package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.widget.Toast;

/**
 * ErrorToastRunnable
 * 
 * Show error toast when track info cannot be loaded.
 * 
 *
 */

final class ErrorToastRunnable implements Runnable {

	final Audio236817 audio;
	
	ErrorToastRunnable(Audio236817 audio) {
		this.audio = audio;
	}
	
	/**
	 * Must run on a thread with a Looper, normally the UI thread, because Toast.makeText needs
	 * one.
	 */
	@Override
    public final void run() {
        // Remove any processing windows
		audio.removeDialog(3);
		// Post message to the user
        Toast.makeText(
        		audio, 
        		R.string.unable_to_get_track_info, 
        		Toast.LENGTH_LONG).show();
     }
    
 }
