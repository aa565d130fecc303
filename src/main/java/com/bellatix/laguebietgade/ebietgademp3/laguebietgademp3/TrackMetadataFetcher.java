package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

// Holds the listener of a live stream's status fetch.
public class TrackMetadataFetcher
{
	public interface FetchListener
	{
		// On the main thread, with the stream's status.
		void onResult (TrackMetadata metadata);

		// On the main thread: the stream's URL and why it failed (HtmlFetchTask's codes).
		void onError (String url, int code);
	}
}
