/*
 * Runs on the IntentService worker thread: takes the AudioCacheMap parcelled in the intent, writes
 * its JSON as UTF-8 to the named file in the app's private files, and broadcasts SAVED or ERROR
 * with the file name.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

// Writes the audio cache map it is given to a file in the app's files dir; answers SAVED or ERROR.
public class AudioCacheSaver extends IntentService
{
	static final String P = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.";

	public AudioCacheSaver ()
	{
		super ("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		String filename = intent.getStringExtra (P + "extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra (P + "extra.AUDIO_CACHE");
		String result = "SAVED";

		// MODE_PRIVATE replaces the whole file; a missing map extra fails with a
		// NullPointerException, caught as a RuntimeException and answered with ERROR.
		try (OutputStream out = openFileOutput (filename, MODE_PRIVATE))
		{
			out.write (cache.toJson ().getBytes ("UTF-8"));
		}
		catch (IOException | JSONException | RuntimeException e)
		{
			e.printStackTrace ();
			result = "ERROR";
		}
		sendBroadcast (new Intent (P + "AudioCacheSaver.broadcast." + result).addCategory (Intent.CATEGORY_DEFAULT)
			.putExtra (P + "extra.FILENAME", filename));
	}
}
