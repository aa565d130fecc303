package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

// Helper for Interstitial Ads
public abstract class InterstitialHelperBase
{
	/**
	 * One receiver is shared by all helpers; register and unregister keep at most one registered.
	 */
	private static AudioServiceReceiver stateReceiver;

	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			if (intent != null && "com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.STATE_CHANGED".equals (intent.getAction ()))
			{
				String state = intent.getStringExtra ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.STATE");

				switch (AudioService.PlaybackState.valueOf (state))
				{
					// Only the first Paused broadcast after awaitingPause is set records the item.
					// Clearing the flag stops later pauses from overwriting it.
					case Paused:
						if (awaitingPause)
						{
							pausedItem = intent.getParcelableExtra ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.extra.CURRENT_ITEM");

							awaitingPause = false;
						}
						break;
				}
			}
		}
	}

	static void register (Context context)
	{
		// Register the receiver for audio state changes.
		if (stateReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter ("com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3.broadcast.STATE_CHANGED");

			intentFilter.addCategory (Intent.CATEGORY_DEFAULT);

			stateReceiver = new AudioServiceReceiver ();

			context.registerReceiver (stateReceiver, intentFilter);
		}
	}

	static void unregister (Context context)
	{
		// Unregister the receiver for audio state changes.
		if (stateReceiver != null)
		{
			// Unregistering a receiver this context doesn't hold throws IllegalArgumentException.
			// It is caught so the field below is still cleared.
			try
			{
				context.unregisterReceiver (stateReceiver);
			}
			catch (IllegalArgumentException ex)
			{
				new StringBuilder ("IllegalArgumentException calling unRegisterReceiver: ").append (ex.getMessage ());
				ex.printStackTrace ();
			}

			// Cleared even on failure, so the next register creates and registers a fresh
			// receiver.
			stateReceiver = null;
		}
	}

	// The audio item that was paused.
	static AudioItem pausedItem;

	// Whether we're waiting for audio to pause.
	static boolean awaitingPause;

	static Context appContext;

	boolean enabled = true;

	static boolean loaded;

	// Returns an AdState value that tells when the pending action is completed.
	protected abstract int getState ();

	protected abstract boolean canShow (Activity activity);

	// Show the ad.  Returns true if the ad is showing.
	public final boolean show (Activity activity, Runnable pendingAction)
	{
		// action to run once the ad flow completes
		this.pendingAction = pendingAction;

		// With COMPLETE_BEFORE_SHOW the action runs before the ad is displayed.
		if (getState () == AdState.COMPLETE_BEFORE_SHOW)
		{
			runPendingAction ();

			AdLoader.refresh ();
		}

		boolean shown = displayAd (activity);

		// If the ad did not show, the action still runs so the caller never waits on it.
		// runPendingAction clears it, so it runs at most once even if both branches fire.
		if (!shown || getState () == AdState.COMPLETE_AFTER_SHOW)
		{
			runPendingAction ();

			AdLoader.refresh ();
		}

		return shown;
	}

	// Derived classes should return true if the Interstitial is loaded.
	protected abstract boolean isLoaded ();

	// Derived classes should implement this method to display the ad.
	protected abstract boolean displayAd (Activity activity);

	// Derived classes should implement this method to load the ad.
	protected abstract void loadAd ();

	/**
	 * Only the pause states finish the action here, but the ad manager is refreshed on every
	 * pause.
	 */
	protected final void onPaused ()
	{
		if (getState () == AdState.COMPLETE_ON_PAUSE || getState () == AdState.COMPLETE_ON_PAUSE_OR_RESUME)
		{
			runPendingAction ();
		}

		AdLoader.refresh ();
	}

	protected final void onResumed ()
	{
		if (getState () == AdState.COMPLETE_ON_PAUSE_OR_RESUME)
		{
			runPendingAction ();
		}

		AdLoader.refresh ();
	}

	protected void onClosed ()
	{
	}

	// Runs the pending action from show () once.
	private void runPendingAction ()
	{
		if (pendingAction != null)
		{
			pendingAction.run ();

			// Cleared after running, so repeated pause, resume or show callbacks don't run it
			// again.
			pendingAction = null;
		}
	}

	private Runnable pendingAction;
}
