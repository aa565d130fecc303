/*
 * Downloads one URL to one file per queued intent on the IntentService worker thread. It writes
 * into a .part file that is renamed only after the whole body is read, so a file at TO_PATH is
 * complete. Cancelling works across threads: onStartCommand runs on the main thread before
 * queueing and sets the volatile cancelled URI, which the copy loop checks after each read.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH with HttpURLConnection, one request at a time. It refuses an
 * answer whose type is one of UNACCEPTABLE_MIME_TYPES, keeps an existing file unless OVERWRITE,
 * and stops a running download on the CANCEL action. It tells how it goes with DOWNLOADING,
 * DOWNLOADED, CANCELLED and ERROR broadcasts.
 */
public class FileDownloader extends IntentService
{
	static final String P = "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.";
	static final String ACTION_CANCEL = P + "FileDownloader.action.CANCEL";

	// The URI whose download is to stop.
	private volatile String cancelled;

	public FileDownloader ()
	{
		super ("FileDownloader");
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals (intent.getAction ()))
		{
			// A cancel for a URI that is not yet downloading stays set, and it stops that download
			// at its first chunk when the download starts.
			cancelled = intent.getStringExtra (P + "extra.FROM_URI");
		}
		return super.onStartCommand (intent, flags, startId);
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		String from = intent.getStringExtra (P + "extra.FROM_URI");

		// The cancel intent itself is queued too and does nothing when its turn comes.
		if (ACTION_CANCEL.equals (intent.getAction ()) || from == null)
		{
			return;
		}

		String to = intent.getStringExtra (P + "extra.TO_PATH");
		File file = new File (to);
		File part = new File (to + ".part");
		// AUTOPLAY is carried only on the DOWNLOADED answer.
		Intent reply = broadcast ("DOWNLOADED", from, to).putExtra (P + "extra.AUTOPLAY", intent.getBooleanExtra (P + "extra.AUTOPLAY", false));

		// An existing file without OVERWRITE answers DOWNLOADED at once, with no DOWNLOADING
		// before it.
		if (file.exists () && !intent.getBooleanExtra (P + "extra.OVERWRITE", false))
		{
			sendBroadcast (reply);
			return;
		}

		sendBroadcast (broadcast ("DOWNLOADING", from, to));
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL (from).openConnection ();
			String accept = intent.getStringExtra (P + "extra.ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty ("Accept", accept);
			}
			if (connection.getResponseCode () >= 400)
			{
				throw new IOException (from + ": HTTP " + connection.getResponseCode ());
			}
			// Parameters are cut off, so audio/mpeg; charset=x gives audio/mpeg; a missing type is
			// compared as an empty string.
			String type = connection.getContentType () == null ? "" : connection.getContentType ().split (";")[0].trim ();
			ArrayList<String> refused = intent.getStringArrayListExtra (P + "extra.UNACCEPTABLE_MIME_TYPES");
			if (refused != null && refused.contains (type))
			{
				throw new IOException (from + ": unacceptable type " + type);
			}

			// The .part file sits next to the target, so the final renameTo stays within one
			// folder.
			file.getParentFile ().mkdirs ();
			try (InputStream in = connection.getInputStream (); OutputStream out = new FileOutputStream (part))
			{
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read (buffer)) != -1; )
				{
					if (from.equals (cancelled))
					{
						break;
					}
					out.write (buffer, 0, n);
				}
			}
			if (from.equals (cancelled))
			{
				// Clearing it lets a later request for the same URI download again.
				cancelled = null;
				part.delete ();
				reply = broadcast ("CANCELLED", from, to);
			}
			else if (!part.renameTo (file))
			{
				throw new IOException ("Cannot write " + to);
			}
		}
		catch (IOException e)
		{
			// Any IOException removes the partial file and answers ERROR with the exception's
			// message; the connection is closed in every case.
			part.delete ();
			reply = broadcast ("ERROR", from, to).putExtra (P + "extra.ERROR_MESSAGE", e.getMessage ());
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect ();
			}
		}
		sendBroadcast (reply);
	}

	private static Intent broadcast (String name, String from, String to)
	{
		return new Intent (P + "FileDownloader.broadcast." + name).addCategory (Intent.CATEGORY_DEFAULT)
			.putExtra (P + "extra.FROM_URI", from).putExtra (P + "extra.TO_PATH", to);
	}
}
