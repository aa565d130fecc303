/*
 * Starts the app as the launcher does and drives its first screens under Robolectric. The first
 * test resolves the launch intent and builds the named activity, then checks its screen list and
 * toolbar. It then follows the activities started by a list tap and by the preferences menu item.
 * The second test checks the play-mode default before and after the preferences screen opens, the
 * summary rewrite on a change, and that Up finishes the screen.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

// The launcher and the preferences, opened as the app opens them.
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	private final Context context = RuntimeEnvironment.getApplication ();

	/**
	 * The class name comes from the manifest at run time, so the cast to AndromoActivity is only
	 * checked when launch runs.
	 */
	@SuppressWarnings ("unchecked")
	private AndromoActivity launch () throws Exception
	{
		// getLaunchIntentForPackage returns null when no launcher activity is declared, which
		// would fail on the next line.
		Intent intent = context.getPackageManager ().getLaunchIntentForPackage (context.getPackageName ());
		Class<?> type = Class.forName (intent.getComponent ().getClassName ());
		// setup() takes the activity through create, start, resume and visible, so its views are
		// laid out before the lookups.
		return (AndromoActivity) Robolectric.buildActivity ((Class<AndromoActivity>) type, intent).setup ().get ();
	}

	@Test
	public void launcherListsTheScreensOpensTheTappedOneAndPreferencesFromItsMenu () throws Exception
	{
		AndromoActivity launcher = launch ();
		ListView list = launcher.findViewById (R.id.list);
		// The list holds one row per entry in MainActivity.SCREENS.
		assertEquals (MainActivity.SCREENS.length, list.getAdapter ().getCount ());
		assertEquals (context.getString (R.string.app_name), ((Toolbar) launcher.findViewById (R.id.toolbar)).getTitle ());

		list.performItemClick (list.getChildAt (0), 0, 0);
		// getNextStartedActivity removes the intent it returns, so the later call sees the
		// preferences intent and not this one.
		assertEquals (MainActivity.SCREENS[0].getName (), shadowOf (launcher).getNextStartedActivity ().getComponent ().getClassName ());

		// clickMenuItem returns true only when the activity handled the item.
		assertTrue (shadowOf (launcher).clickMenuItem (R.id.preferences));
		assertEquals (PodcastPreferences.class.getName (), shadowOf (launcher).getNextStartedActivity ().getComponent ().getClassName ());
	}

	@Test
	public void preferencesShowAndStoreThePlayModeAndUpCloses ()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (context);
		assertFalse (prefs.contains ("DEFAULT_PLAY_MODE"));
		// The key is absent here, yet the default mode still comes back as STREAM.
		assertEquals (PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode (context));

		ActivityController<PodcastPreferences> controller = Robolectric.buildActivity (PodcastPreferences.class).setup ();
		PodcastPreferences screen = controller.get ();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager ().findFragmentById (R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference ("DEFAULT_PLAY_MODE");
		// The summary shows the entry label "Stream", while the stored value is "STREAM".
		assertEquals ("Stream", playMode.getSummary ());
		assertEquals (context.getString (R.string.options_menu_preferences), screen.getSupportActionBar ().getTitle ());

		// Opening the screen writes the default value, so the key now exists.
		assertEquals ("STREAM", prefs.getString ("DEFAULT_PLAY_MODE", null));
		assertEquals (PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode (context));

		// a change while the screen shows puts the chosen entry into the summary again
		playMode.setSummary (null);
		// The summary was cleared first, so the next assertion passes only if the change listener
		// rewrote it. commit() writes before it returns, and the removed key still shows the
		// default entry.
		prefs.edit ().remove ("DEFAULT_PLAY_MODE").commit ();
		assertEquals ("Stream", playMode.getSummary ());

		assertFalse (screen.isFinishing ());
		// android.R.id.home is the Up item, and selecting it must start finishing the activity.
		screen.onOptionsItemSelected (new RoboMenuItem (android.R.id.home));
		assertTrue (screen.isFinishing ());
	}
}
