package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

// Base of the app's screens: lays out the screen, sets its toolbar as the action bar, shows up
// navigation to the parent screen and offers the preferences in the options menu.
public abstract class AndromoActivity extends AppCompatActivity
{
	public static class ParentReachabilityChecker
	{
		// The parent is reachable when the screen names one that this app can start.
		public boolean isReachable (Activity activity, String themeName)
		{
			return parentIntent (activity) != null;
		}
	}

	static Intent parentIntent (Activity activity)
	{
		String[] parents = activity instanceof AndromoActivity ? ((AndromoActivity) activity).getParentClassNamesArray () : null;

		if (parents == null || parents.length == 0)
		{
			return null;
		}

		Intent intent = new Intent ().setClassName (activity, parents[0]);

		return intent.resolveActivity (activity.getPackageManager ()) != null ? intent : null;
	}

	protected String getActivityTitleForAnalytics ()
	{
		return String.valueOf (getTitle ());
	}

	protected String getActivityTypeForAnalytics ()
	{
		return getClass ().getSimpleName ();
	}

	public String[] getParentClassNamesArray ()
	{
		return null;
	}

	protected boolean getHandleCustomWindowColor ()
	{
		return false;
	}

	protected boolean isParentReachable ()
	{
		return false;
	}

	protected boolean isDetailActivity ()
	{
		return false;
	}

	protected boolean isToolbarEnabled ()
	{
		return true;
	}

	// Sets the screen's layout; called from onCreate before the toolbar is set up.
	protected abstract void setContentView ();

	// A colour of -1 means the toolbar gave none.
	protected void onToolbarSwatchReady (int swatchColor, int textColor)
	{
	}

	protected void setToolbarTitle (int resId)
	{
		setTitle (resId);
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		setContentView ();

		Toolbar toolbar = (Toolbar) findViewById (R.id.toolbar);

		if (toolbar != null && isToolbarEnabled ())
		{
			setSupportActionBar (toolbar);

			ActionBar ab = getSupportActionBar ();

			ab.setDisplayHomeAsUpEnabled (isParentReachable ());
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		return onCreateOptionsMenu (getMenuInflater (), menu, false);
	}

	public boolean onCreateOptionsMenu (MenuInflater inflater, Menu menu, boolean detail)
	{
		inflater.inflate (R.menu.andromo_options_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		switch (item.getItemId ())
		{
			case android.R.id.home:
				Intent parent = parentIntent (this);

				if (parent != null)
				{
					startActivity (parent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}

				finish ();

				return true;

			case R.id.preferences:
				startActivity (new Intent (this, PodcastPreferences.class));

				return true;
		}

		return super.onOptionsItemSelected (item);
	}
}
