package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

// When an interstitial's pending action completes (InterstitialHelperBase.getState).
public class AdState
{
	public static final int COMPLETE_BEFORE_SHOW = 0;
	public static final int COMPLETE_AFTER_SHOW = 1;
	public static final int COMPLETE_ON_PAUSE = 2;
	public static final int COMPLETE_ON_PAUSE_OR_RESUME = 3;
}
