package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

// Used to configure glide.
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule
{
	/**
	 * Only the decode format is changed; every other builder setting keeps its default.
	 */
	@Override
	public final void applyOptions(Context context, GlideBuilder builder)
	{
		// Decode images as ARGB_8888 for sharper results at the cost of more memory.
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide)
	{
	}
}
