package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

// Gets a file's tags on the main thread; null when they could not be read.
public interface TrackInfoListener
{
	void onTrackInfo (TrackInfo info);
}
