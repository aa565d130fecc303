/*
 * Rows are read straight from the Playlist object held here, so the count and each bound row
 * follow that object, and setPlaylist swaps it and redraws everything. The click and context-menu
 * listeners are attached once per inflated row and ask for the row's adapter position only when
 * fired, so a recycled row reports the track it currently shows.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a RecyclerView, one row each (title and description, the current
 * track in bold). A tap and a long press go to the screen's listeners with the row's position.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.Row>
{
	public interface TrackClickListener
	{
		void onTrackClick (int position);
	}

	public interface TrackContextMenuListener
	{
		void onTrackContextMenu (ContextMenu menu, int position);
	}

	static class Row extends RecyclerView.ViewHolder
	{
		final TextView title, description;

		Row (View view)
		{
			super (view);
			title = view.findViewById (R.id.row_title);
			description = view.findViewById (R.id.row_description);
		}
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public TrackListAdapter (Context context, TrackClickListener clickListener, TrackContextMenuListener menuListener, Playlist playlist, int rowLayout)
	{
		this.inflater = LayoutInflater.from (context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist (Playlist playlist)
	{
		this.playlist = playlist;
		// Rebinds every row, since the old and new lists can differ in length and order.
		notifyDataSetChanged ();
	}

	public AudioItem getItem (int position)
	{
		// Null when no playlist is set or the position lies outside it.
		return playlist == null ? null : playlist.getItem (position);
	}

	@Override
	public int getItemCount ()
	{
		// With no playlist set the list shows no rows.
		return playlist == null ? 0 : playlist.size ();
	}

	@Override
	public Row onCreateViewHolder (ViewGroup parent, int viewType)
	{
		// attachToRoot is false because RecyclerView adds the row to the parent itself.
		final Row row = new Row (inflater.inflate (rowLayout, parent, false));
		row.itemView.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View view)
			{
				// The position is read at tap time rather than captured at creation; it can be
				// RecyclerView.NO_POSITION (-1) while the row is being removed.
				clickListener.onTrackClick (row.getAdapterPosition ());
			}
		});
		row.itemView.setOnCreateContextMenuListener (new View.OnCreateContextMenuListener ()
		{
			@Override
			public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
			{
				menuListener.onTrackContextMenu (menu, row.getAdapterPosition ());
			}
		});
		return row;
	}

	@Override
	public void onBindViewHolder (Row row, int position)
	{
		AudioItem item = getItem (position);
		row.title.setText (item.title);
		// Only the current track is bold; every other row is set back to normal, because a
		// recycled row may still be bold from its last use.
		row.title.setTypeface (null, playlist.isCurrentIndex (position) ? Typeface.BOLD : Typeface.NORMAL);
		row.description.setText (item.description);
	}
}
