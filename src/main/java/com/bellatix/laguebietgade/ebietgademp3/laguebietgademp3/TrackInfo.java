package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

// The tags of an audio file.
public class TrackInfo
{
	public String title, artist, album, year;
}
