/*
 * Reads title, artist, album and year with MediaMetadataRetriever on a background thread and hands
 * the TrackInfo, or null when reading fails, to the listener on the main thread.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

// Reads the tags of a file, by its path or URL.
public class LocalMetadataTask extends TrackInfoTask<String>
{
	private final TrackInfoListener listener;

	public LocalMetadataTask (TrackInfoListener listener)
	{
		this.listener = listener;
	}

	static TrackInfo tags (MediaMetadataRetriever retriever) throws IOException
	{
		TrackInfo info = new TrackInfo ();
		info.title = retriever.extractMetadata (MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata (MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata (MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata (MediaMetadataRetriever.METADATA_KEY_YEAR);
		// tags() releases the retriever itself, so callers must not use it afterwards.
		retriever.release ();
		return info;
	}

	@Override
	protected Object doInBackground (String... paths)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever ();
		try
		{
			// Strings starting with http use the URL-and-headers overload, with no headers;
			// anything else is a local path.
			if (paths[0].startsWith ("http"))
			{
				retriever.setDataSource (paths[0], new HashMap<String, String> ());
			}
			else
			{
				retriever.setDataSource (paths[0]);
			}
			return tags (retriever);
		}
		catch (Exception e)
		{
			// The retriever is released here only on failure, since tags() has already released it
			// on success; a failure to release is ignored.
			try
			{
				retriever.release ();
			}
			catch (Exception ignored)
			{
			}
			return null;
		}
	}

	@Override
	protected void onPostExecute (Object info)
	{
		listener.onTrackInfo ((TrackInfo) info);
	}
}
