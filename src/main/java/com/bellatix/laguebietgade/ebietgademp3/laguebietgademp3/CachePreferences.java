package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

// The audio cache's settings. The app has no screen to change them.
public class CachePreferences
{
	// Remote tracks may be downloaded into the cache.
	public static boolean canDownload ()
	{
		return true;
	}

	// Cached files are kept while they exist.
	public static boolean isCacheEnabled ()
	{
		return true;
	}

	// Downloads that wait in the queue start by themselves.
	public static boolean isAutoDownloadEnabled ()
	{
		return false;
	}
}
