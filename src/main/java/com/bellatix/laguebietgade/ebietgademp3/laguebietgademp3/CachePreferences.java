package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

// The audio cache's settings. The app has no screen to change them.
public class CachePreferences
{
	// Remote tracks may be downloaded into the cache.
	public static boolean canDownload ()
	{
		return true;
	}
}
