package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

// The playback service; for now only its states, which a playlist records.
public class AudioService
{
	public enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}
}
