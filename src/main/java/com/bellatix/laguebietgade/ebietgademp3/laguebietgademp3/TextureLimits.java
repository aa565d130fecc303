package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

// The largest bitmap a hardware canvas can draw, as MaxTextureSizeLinearLayout read it (0 = not read yet).
public class TextureLimits
{
	public static int maxWidth;
	public static int maxHeight;
}
