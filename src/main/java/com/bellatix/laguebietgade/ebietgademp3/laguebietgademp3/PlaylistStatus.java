package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

// What a playlist manager last did; stored by name in its preferences.
public enum PlaylistStatus
{
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
