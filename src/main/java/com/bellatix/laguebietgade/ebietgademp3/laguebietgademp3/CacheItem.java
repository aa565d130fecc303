package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

// What the audio cache knows of one URL: its file, whether that is complete, and its state.
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	private static final CacheItem EMPTY = new CacheItem ();

	public boolean cached;
	public CacheState state = CacheState.NONE;
	public String path = "";
	public int progress;

	// The item of a URL the cache does not know.
	public static CacheItem empty ()
	{
		return EMPTY;
	}
}
