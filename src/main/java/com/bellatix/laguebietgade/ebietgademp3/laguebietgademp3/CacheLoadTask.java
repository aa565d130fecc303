package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

// The audio cache: the state and file of each URL. AudioCacheMap holds it, AudioCacheService
// hands it on.
public interface CacheLoadTask
{
	CacheItem getItem (String uri);

	String getItemTitle (String uri);

	// The folder the cached files are kept in.
	String getCacheDirectory ();

	boolean hasItem (String uri);

	void setListener (CacheListener listener);

	void setItemProgress (String uri, int progress);

	void setItemStatus (String uri, int progress, CacheItem.CacheState state);

	void setItemStatus (String uri, CacheItem.CacheState state);

	CacheItem.CacheState getItemStatus (String uri);

	void setItemPath (String uri, String path);

	String getFilePath (String uri);

	void setItemCached (String uri, boolean cached);

	boolean isItemCached (String uri);

	// Where the file of a URL is to be kept.
	String createFilePath (String uri);
}
