/*
 * Shows the launcher layout with a list of the audio screens' titles and opens the screen behind
 * the tapped row.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

// The start: lists the audio screens by title and opens the one tapped.
public class MainActivity extends AndromoActivity
{
	/**
	 * SCREENS and TITLES are parallel: entry i of one belongs to entry i of the other, so both
	 * must change together and keep the same length and order.
	 */
	static final Class<?>[] SCREENS = {Audio236805.class, Audio236806.class, Audio236808.class, Audio236809.class, Audio236811.class, Audio236812.class, Audio236814.class, Audio236815.class, Audio236816.class, Audio236817.class, Audio236818.class};
	static final int[] TITLES = {R.string.Audio236805_activity_title, R.string.Audio236806_activity_title, R.string.Audio236808_activity_title, R.string.Audio236809_activity_title, R.string.Audio236811_activity_title, R.string.Audio236812_activity_title, R.string.Audio236814_activity_title, R.string.Audio236815_activity_title, R.string.Audio236816_activity_title, R.string.Audio236817_activity_title, R.string.Audio236818_activity_title};

	@Override
	protected void setContentView ()
	{
		setContentView (R.layout.launcher);
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		// Titles are resolved from string resources once, in the current locale, when the screen
		// is created.
		String[] titles = new String[TITLES.length];

		for (int i = 0; i < titles.length; i++)
		{
			titles[i] = getString (TITLES[i]);
		}

		ListView list = (ListView) findViewById (R.id.list);

		list.setAdapter (new ArrayAdapter<> (this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener (new AdapterView.OnItemClickListener ()
		{
			@Override
			public void onItemClick (AdapterView<?> parent, View view, int position, long id)
			{
				// The row position indexes SCREENS directly, because the adapter shows TITLES in
				// the same order.
				startActivity (new Intent (MainActivity.this, SCREENS[position]));
			}
		});
	}
}
