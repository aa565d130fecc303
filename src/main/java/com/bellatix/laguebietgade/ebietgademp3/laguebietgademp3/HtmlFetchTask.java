/*
 * Runs in the background to fetch the status page of a stream's server, parses it with
 * TrackMetadata.parse, and hands the FetchListener either the metadata or the URL with an error
 * code.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page (/7.html on the stream's server). Errors: -1 the server
 * could not be reached, -2 it answered with an HTTP error, -3 the page holds no status.
 */
public class HtmlFetchTask extends TrackInfoTask<String>
{
	private final TrackMetadataFetcher.FetchListener listener;
	private String url;
	private int error;

	public HtmlFetchTask (TrackMetadataFetcher.FetchListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Object doInBackground (String... urls)
	{
		url = urls[0];
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL (new URL (url), "/7.html").openConnection ();
			if (connection.getResponseCode () >= 400)
			{
				error = -2;
				return null;
			}
			ByteArrayOutputStream page = new ByteArrayOutputStream ();
			try (InputStream in = connection.getInputStream ())
			{
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read (buffer)) != -1; )
				{
					page.write (buffer, 0, n);
				}
			}
			TrackMetadata metadata = TrackMetadata.parse (page.toString ("UTF-8"));
			// A page that parses to nothing counts as -3.
			error = metadata == null ? -3 : 0;
			return metadata;
		}
		catch (IOException e)
		{
			error = -1;
			return null;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect ();
			}
		}
	}

	@Override
	protected void onPostExecute (Object metadata)
	{
		// A null result always comes with error set to -1, -2 or -3.
		if (metadata != null)
		{
			listener.onResult ((TrackMetadata) metadata);
		}
		else
		{
			listener.onError (url, error);
		}
	}
}
