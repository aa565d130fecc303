/*
 * Formats milliseconds as minutes and zero-padded seconds; negative input shows 0:00, and 125400
 * gives 2:05.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import java.util.Locale;

// A track time as m:ss.
public class TimeFormatter
{
	public static String format (int ms)
	{
		int seconds = Math.max (0, ms) / 1000;
		return String.format (Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
	}
}
