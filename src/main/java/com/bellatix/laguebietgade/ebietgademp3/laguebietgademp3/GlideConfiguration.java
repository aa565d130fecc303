package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import com.bumptech.glide.GlideBuilder;

// Used to configure glide.
public class GlideConfiguration implements com.bumptech.glide.d.a
{
	/**
	 * Only the decode format is changed; every other builder setting keeps its default.
	 */
	@Override
	public final void a(GlideBuilder builder)
	{
		// Decode images as ARGB_8888 for sharper results at the cost of more memory.
		builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
