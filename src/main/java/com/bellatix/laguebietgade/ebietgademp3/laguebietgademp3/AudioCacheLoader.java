package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// Reads an audio cache map from a file in the app's files dir; answers LOADED with it (an empty map
// while no such file exists yet), or ERROR.
public class AudioCacheLoader extends IntentService
{
	static final String P = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.";

	public AudioCacheLoader ()
	{
		super ("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		String filename = intent.getStringExtra (P + "extra.FILENAME");
		Intent reply = new Intent (P + "AudioCacheLoader.broadcast.LOADED").addCategory (Intent.CATEGORY_DEFAULT)
			.putExtra (P + "extra.FILENAME", filename);

		if (!getFileStreamPath (filename).exists ())
		{
			sendBroadcast (reply.putExtra (P + "extra.AUDIO_CACHE", new AudioCacheMap ()));
			return;
		}
		try (InputStream in = openFileInput (filename))
		{
			ByteArrayOutputStream text = new ByteArrayOutputStream ();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read (buffer)) != -1; )
			{
				text.write (buffer, 0, n);
			}
			reply.putExtra (P + "extra.AUDIO_CACHE", AudioCacheMap.fromJson (text.toString ("UTF-8")));
		}
		catch (IOException | JSONException e)
		{
			e.printStackTrace ();
			reply.setAction (P + "AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast (reply);
	}
}
