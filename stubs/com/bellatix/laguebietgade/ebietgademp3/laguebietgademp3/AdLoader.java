package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.app.Activity;
import android.widget.LinearLayout;

// Stand-in for the ad service, which is not rebuilt: it shows no ad and lets the app's code run.
public class AdLoader
{
	// Leaves the ad container empty.
	public static void load (Activity activity, LinearLayout container)
	{
	}

	public static void onActivityStopped (Activity activity)
	{
	}

	public static void refresh ()
	{
	}
}
