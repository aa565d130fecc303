/*
 * Reads the tags of the one asset file passed to execute in doInBackground, then onPostExecute
 * hands the resulting TrackInfo, or null on any failure, to the listener given at construction.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

// Reads the tags of an asset file.
public class AssetFileTask extends TrackInfoTask<AssetFileDescriptor>
{
	private final TrackInfoListener listener;

	public AssetFileTask (TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Object doInBackground (AssetFileDescriptor... files)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever ();
		// Only the first descriptor is read, and try-with-resources closes it whether tagging
		// succeeds or fails.
		try (AssetFileDescriptor file = files[0])
		{
			retriever.setDataSource (file.getFileDescriptor (), file.getStartOffset (), file.getLength ());
			return LocalMetadataTask.tags (retriever);
		}
		catch (Exception e)
		{
			// On failure the retriever is released, and any error from release is ignored so that
			// null is still returned.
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
