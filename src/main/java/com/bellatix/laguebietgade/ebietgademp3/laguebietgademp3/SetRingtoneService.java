/*
 * Each request runs on the IntentService worker thread. It reads the track, its folder and the
 * sound type from the intent extras, streams the bytes from an asset or a URL into a new media
 * store entry, and then points the chosen system default at that entry. Any IOException or
 * RuntimeException along the way is printed and answered with the ERROR broadcast instead of
 * RINGTONE_SET.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it to the shared
 * Ringtones, Notifications or Alarms folder, adds it to the media store and makes it the default
 * for that type. Answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Prefix that keeps the extra and action names below distinct; each constant is P plus its own
	 * suffix.
	 */
	static final String P = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.SetRingtoneService.";
	public static final String AUDIO_ITEM = P + "AUDIO_ITEM";
	public static final String AUDIO_FOLDER = P + "AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = P + "RINGTONE_TYPE";
	public static final String RINGTONE_SET = P + "RINGTONE_SET";
	public static final String ERROR = P + "ERROR";

	public SetRingtoneService ()
	{
		super ("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		AudioItem item = intent.getParcelableExtra (AUDIO_ITEM);
		String folder = intent.getStringExtra (AUDIO_FOLDER);
		// Without a type extra the track becomes the phone ringtone.
		int type = intent.getIntExtra (RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		try
		{
			// Any type other than alarm or notification, ringtone included, goes to the Ringtones
			// folder.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			String name = Uri.parse (item.uri).getLastPathSegment ();
			// Guessed from the file name's extension; when the name gives no known type,
			// audio/mpeg is stored instead.
			String mime = URLConnection.guessContentTypeFromName (name);
			ContentValues values = new ContentValues ();
			values.put (MediaStore.MediaColumns.TITLE, item.title);
			values.put (MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
			// For an alarm, notification or ringtone type exactly one of these three flags is
			// true; for any other type value all three are false.
			values.put (MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put (MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put (MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

			Uri uri;
			// When the item reports it is an asset, it is read from the app's assets under the
			// given folder; otherwise its uri is opened as a URL.
			try (InputStream in = item.isAsset () ? getAssets ().open (folder + "/" + item.uri) : new URL (item.uri).openStream ())
			{
				OutputStream out;
				// From Android 10 (Q) the media store creates the file itself from RELATIVE_PATH
				// and hands back a stream to fill; before that the file is written straight into
				// the public folder and its path is stored in DATA.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					// the media store keeps the file in the shared folder
					values.put (MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put (MediaStore.MediaColumns.RELATIVE_PATH, directory);
					uri = getContentResolver ().insert (MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					out = getContentResolver ().openOutputStream (uri);
				}
				else
				{
					File dir = Environment.getExternalStoragePublicDirectory (directory);
					dir.mkdirs ();
					File file = new File (dir, name);
					values.put (MediaStore.MediaColumns.DATA, file.getAbsolutePath ());
					out = new FileOutputStream (file);
					try
					{
						uri = getContentResolver ().insert (MediaStore.Audio.Media.getContentUriForPath (file.getAbsolutePath ()), values);
					}
					catch (RuntimeException e)
					{
						// If the insert throws, the file stream is closed here, because the copy
						// block below has not yet taken it over.
						out.close ();
						throw e;
					}
				}
				// The copy closes out when it ends, so the file is complete before it is made the
				// default.
				try (OutputStream copy = out)
				{
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read (buffer)) != -1; )
					{
						copy.write (buffer, 0, n);
					}
				}
			}
			// uri is the media store entry that was just inserted and filled.
			RingtoneManager.setActualDefaultRingtoneUri (this, type, uri);

			sendBroadcast (new Intent (RINGTONE_SET).addCategory (Intent.CATEGORY_DEFAULT));
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace ();
			// Both answers carry the default category, so a receiver that filters on it gets
			// either one.
			sendBroadcast (new Intent (ERROR).addCategory (Intent.CATEGORY_DEFAULT));
		}
	}
}
