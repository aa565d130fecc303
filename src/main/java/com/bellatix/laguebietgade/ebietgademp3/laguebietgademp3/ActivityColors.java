package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.content.Context;

// The name a screen shares when it has no track to name: the app's label.
public class ActivityColors
{
	// The string id of the app's label.
	public static int resolve (Context context)
	{
		return context.getApplicationInfo ().labelRes;
	}

	public static String getDisplayName (Context context, int id)
	{
		return id == 0 ? "" : context.getString (id);
	}
}
