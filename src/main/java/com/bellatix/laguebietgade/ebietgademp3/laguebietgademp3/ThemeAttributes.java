package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

// Reads colours and styles from the theme: the screens tint their controls with the toolbar's.
public class ThemeAttributes
{
	// The style or resource an attribute of the context's theme names; 0 when none.
	public static int resolveAttr (Context context, int attr)
	{
		TypedValue value = new TypedValue ();
		return context.getTheme ().resolveAttribute (attr, value, true) ? value.resourceId : 0;
	}

	// The context as styled by a theme, such as the toolbar's.
	public static Context getThemeStyle (Context context, int themeRes)
	{
		return new ContextThemeWrapper (context, themeRes);
	}

	// The style's main text colour.
	public static int getPrimaryColor (Context style)
	{
		return resolveColor (style, android.R.attr.textColorPrimary);
	}

	// The style's secondary text colour, or the given colour when it has none.
	public static int getSecondaryColor (Context style, int color)
	{
		TypedValue value = new TypedValue ();
		return style.getTheme ().resolveAttribute (android.R.attr.textColorSecondary, value, true)
			? resolveColor (style, android.R.attr.textColorSecondary) : color;
	}

	// The colour an attribute of the context's theme gives.
	public static int resolveColor (Context context, int attr)
	{
		android.content.res.TypedArray values = context.obtainStyledAttributes (new int[] {attr});
		try
		{
			return values.getColor (0, 0);
		}
		finally
		{
			values.recycle ();
		}
	}
}
