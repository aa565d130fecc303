/*
 * Preference fragment built from podcast_preferences that keeps each list preference's summary
 * showing its selected entry. It listens for preference changes only between onResume and onPause.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
	@Override
	public void onCreatePreferences (Bundle savedInstanceState, String rootKey)
	{
		addPreferencesFromResource (R.xml.podcast_preferences);

		// Kept so onResume can refresh its summary without another lookup.
		playModePreference = (ListPreference) findPreference ("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause ()
	{
		super.onPause ();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (getActivity ());

		if (prefs != null)
		{
			// Unregisters while paused, so changes are not seen until the next resume.
			prefs.unregisterOnSharedPreferenceChangeListener (this);
		}
	}

	@Override
	public void onResume ()
	{
		super.onResume ();

		// Resets the summary on each resume, since changes made while paused were missed.
		playModePreference.setSummary ((CharSequence) playModePreference.getEntry ().toString ());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (getActivity ());

		if (prefs != null)
		{
			prefs.registerOnSharedPreferenceChangeListener (this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// A key not on this screen gives null, which fails the instanceof check and is ignored.
		Preference pref = findPreference (key);

		if (pref instanceof ListPreference)
		{
			ListPreference listPref = (ListPreference) pref;

			// Only list preferences get a summary, taken from the label of their chosen entry.
			pref.setSummary (listPref.getEntry ());
		}
	}


	private ListPreference playModePreference;
}
