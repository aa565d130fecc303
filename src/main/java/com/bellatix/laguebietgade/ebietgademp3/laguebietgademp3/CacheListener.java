package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

// Told of every change of a cached item's state.
public interface CacheListener
{
	void onStatusChanged (String uri, CacheItem.CacheState state);
}
