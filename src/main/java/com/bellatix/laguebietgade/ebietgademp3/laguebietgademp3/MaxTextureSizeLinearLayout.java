/*
 * Layout that records the canvas's largest bitmap width and height into TextureLimits on its first
 * draw, but only on a hardware-accelerated canvas from API 14 on. It then turns drawing off, so
 * the values are read once.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// LinearLayout skips onDraw by default, so drawing is enabled here or the limits would
		// never be read.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		setWillNotDraw(false);
	}

	@Override
	public void onDraw (Canvas canvas)
	{
		super.onDraw(canvas);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated ())
		{
			TextureLimits.maxWidth = canvas.getMaximumBitmapWidth ();
			TextureLimits.maxHeight = canvas.getMaximumBitmapHeight ();
		}

		// Turns drawing back off after the first pass, so later frames pay no cost.
		setWillNotDraw(true);
	}
}
