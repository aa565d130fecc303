/*
 * Settings screen that shows the podcast preferences fragment under a toolbar with an up button.
 * It also has a static reader for the stored default play mode and tells AdLoader when it stops.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
	public static PlayerType getDefaultPlayMode (Context context)
	{
		PlayerType mode = PlayerType.STREAM;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (context);

		// Falls back to STREAM when there are no preferences.
		if (prefs != null)
		{
			// An absent key gives STREAM. A stored string that names no PlayerType makes valueOf
			// throw IllegalArgumentException.
			mode = PlayerType.valueOf (prefs.getString ("DEFAULT_PLAY_MODE", PlayerType.STREAM.name ()));
		}

		return mode;
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		setContentView (R.layout.podcast_preferences_layout);

		// Each create puts a new fragment into the content container.
		getSupportFragmentManager ()
			.beginTransaction ()
			.replace (R.id.podcast_pref_content, new PodcastPreferencesFragment ()).commit();

		toolbar = (Toolbar)findViewById (R.id.toolbar);

		// make sure there is an action bar
		if (toolbar != null)
		{
			// The toolbar must become the action bar before getSupportActionBar can return it.
			setSupportActionBar (toolbar);
		}

		ActionBar ab = getSupportActionBar ();

		if (ab != null)
		{
			ab.setDisplayUseLogoEnabled(false);
			ab.setDisplayHomeAsUpEnabled (true);
			ab.setHomeButtonEnabled (true);
			ab.setTitle (R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:

				// Up closes this screen and returns to the one below; the item still goes on to
				// super.
				finish ();

				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume ()
	{
		super.onResume ();
	}

	@Override
	protected void onStart ()
	{
		super.onStart ();
	}

	@Override
	protected void onStop ()
	{
		super.onStop ();

		// Lets AdLoader react to this screen stopping.
		AdLoader.onActivityStopped (this);
	}


	protected Toolbar toolbar;
}
