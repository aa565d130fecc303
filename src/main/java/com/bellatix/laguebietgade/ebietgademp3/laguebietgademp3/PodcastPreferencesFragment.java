package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
	// PreferenceFragmentCompat
	@Override
	public final void a ()
	{
		if (a_4 == null)
		{
			throw new RuntimeException("This should be called after super.onCreate.");
		}

		final PreferenceScreen preferenceScreen = a_4.a(d_3, a_4.c);

		// Install the new preference screen and request a rebind if it changed.
		boolean changed;

		if (preferenceScreen != a_4.c)
		{
			if (a_4.c != null)
			{
				a_4.c.l();
			}

			a_4.c = preferenceScreen;

			changed = true;
		}
		else
		{
			changed = false;
		}

		// A rebind message is posted only if none is queued, so repeated calls lead to one rebind.
		if (changed && preferenceScreen != null)
		{
			b = true;

			if (c_3 && !e.hasMessages(1))
			{
				e.obtainMessage(1).sendToTarget();
			}
		}

		// Same key that getDefaultPlayMode reads. The preference under it must be a ListPreference
		// or the cast throws.
		playModePreference = (ListPreference) a_4.c.b("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause ()
	{
		super.onPause ();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (getActivity ());

		if (prefs != null)
		{
			prefs.unregisterOnSharedPreferenceChangeListener (this);
		}
	}

	@Override
	public void onResume ()
	{
		super.onResume ();

		// This depends on the preference lookup above having already set the field.
		playModePreference.a ((CharSequence) playModePreference.f ().toString ());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (getActivity ());

		// Registered in onResume and removed in onPause, so changes are only handled while the
		// screen is visible.
		if (prefs != null)
		{
			prefs.registerOnSharedPreferenceChangeListener (this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		Preference pref = a (key);

		// Keys without a ListPreference on this screen are ignored.
		if (pref instanceof ListPreference)
		{
			ListPreference listPref = (ListPreference) pref;

			pref.a (listPref.f ());
		}
	}


	private ListPreference playModePreference;
}
