package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

// How a track is played; stored by name under the DEFAULT_PLAY_MODE preference.
public enum PlayerType
{
	STREAM
}
