package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with a cursor (the current index), the order it plays in and its
 * repeat mode. Built by a PlaylistExpander from the screen's track arrays, kept on disk as JSON
 * by a PlaylistStorage.
 */
public class Playlist
{
	public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistSource { AUTOMATIC }

	public enum AdvanceReason { MANUAL }

	// The track type of a feed entry: its file is a podcast feed whose items become tracks.
	static final String FEED = "feed";

	public String id, name, folder, className;
	// Metadata copied along when a manager expands a playlist.
	public String description, author, category, artwork, version, type, created, modified,
		annotation, location, link, downloadPath, tracksUrl, licenseDescription;
	public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<> ();
	// Indices into items in shuffled play order; used while order is SHUFFLE.
	private List<Integer> shuffled = new ArrayList<> ();
	private int currentIndex = -1;

	// Loads and initialises this class.
	public static void ensureLoaded ()
	{
	}

	// True when one of the tracks is a feed, which a manager has to fetch and expand.
	public static boolean isExpandable (Context context, int typesArrayRes, int filesArrayRes)
	{
		String[] types = context.getResources ().getStringArray (typesArrayRes);
		String[] files = context.getResources ().getStringArray (filesArrayRes);

		for (int i = 0; i < types.length && i < files.length; i++)
		{
			if (FEED.equalsIgnoreCase (types[i].trim ()) && files[i].length () > 0)
			{
				return true;
			}
		}
		return false;
	}

	public int size ()
	{
		return items.size ();
	}

	public AudioItem getItem (int index)
	{
		return isValidIndex (index) ? items.get (index) : null;
	}

	public AudioItem getCurrentItem ()
	{
		return getItem (currentIndex);
	}

	public int getCurrentIndex ()
	{
		return currentIndex;
	}

	public void setCurrentIndex (int index)
	{
		currentIndex = isValidIndex (index) ? index : -1;
	}

	public boolean isValidIndex (int index)
	{
		return index >= 0 && index < items.size ();
	}

	public boolean isCurrentIndex (int index)
	{
		return index != -1 && index == currentIndex;
	}

	public int indexOf (AudioItem item)
	{
		for (int i = 0; i < items.size (); i++)
		{
			if (items.get (i).isSameAs (item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOf (String uri)
	{
		for (int i = 0; uri != null && i < items.size (); i++)
		{
			if (uri.equals (items.get (i).uri))
			{
				return i;
			}
		}
		return -1;
	}

	public String getTrackUri (int index)
	{
		return isValidIndex (index) ? items.get (index).uri : null;
	}

	public void moveToPrevious ()
	{
		step (-1);
	}

	public void advance (AdvanceReason reason)
	{
		step (1);
	}

	/**
	 * Moves the cursor one track along the play order. Past either end it wraps round with
	 * ALL_TRACKS and stays where it is otherwise.
	 */
	private void step (int delta)
	{
		int n = items.size ();

		if (n == 0)
		{
			return;
		}
		if (currentIndex == -1)
		{
			currentIndex = trackAt (delta > 0 ? 0 : n - 1);
			return;
		}

		int position = positionOf (currentIndex) + delta;

		if (position < 0 || position >= n)
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
			{
				return;
			}
			position = (position + n) % n;
		}
		currentIndex = trackAt (position);
	}

	private int trackAt (int position)
	{
		return order == PlaylistOrder.SHUFFLE && shuffled.size () == items.size () ? shuffled.get (position) : position;
	}

	private int positionOf (int index)
	{
		return order == PlaylistOrder.SHUFFLE && shuffled.size () == items.size () ? shuffled.indexOf (index) : index;
	}

	// A new random play order that starts with the current track.
	public void shuffle ()
	{
		List<Integer> next = new ArrayList<> ();

		for (int i = 0; i < items.size (); i++)
		{
			next.add (i);
		}
		Collections.shuffle (next);
		if (currentIndex != -1)
		{
			next.remove (Integer.valueOf (currentIndex));
			next.add (0, currentIndex);
		}
		shuffled = next;
	}

	// The same list: the one the service plays is this screen's.
	public boolean isSameAs (Playlist other)
	{
		return other != null && id != null && id.equals (other.id);
	}

	// The very same object.
	public boolean isEqualTo (Object other)
	{
		return this == other;
	}

	// The same tracks in the same play order.
	public boolean hasSameOrder (Playlist other)
	{
		if (other == null || other.items.size () != items.size () || other.order != order)
		{
			return false;
		}
		for (int i = 0; i < items.size (); i++)
		{
			if (!items.get (i).isSameAs (other.items.get (i)))
			{
				return false;
			}
		}
		return order != PlaylistOrder.SHUFFLE || shuffled.equals (other.shuffled);
	}

	// Copies the public String fields that both objects have, from one to the other.
	static void copyStrings (Object from, Object to)
	{
		for (Field field : from.getClass ().getFields ())
		{
			try
			{
				if (field.getType () == String.class)
				{
					to.getClass ().getField (field.getName ()).set (to, field.get (from));
				}
			}
			catch (NoSuchFieldException | IllegalAccessException ignored)
			{
				// a field only one side has
			}
		}
	}

	/**
	 * Builds a Playlist from a screen's four track arrays. A track of type "feed" is a podcast
	 * feed: build fetches it and adds its items as remote tracks.
	 */
	public static class PlaylistExpander
	{
		public String key, className;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String name, description, author, category, artwork, version, type, created, modified,
			annotation, location, link, downloadPath, tracksUrl, licenseDescription;

		private String[] files = {}, titles = {}, descriptions = {}, types = {};
		private volatile boolean running, fetching, cancelled;

		public PlaylistExpander (Context context)
		{
		}

		public PlaylistExpander (String id, String name)
		{
			this.key = id;
			this.name = name;
		}

		public PlaylistExpander fromResources (Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			android.content.res.Resources res = context.getResources ();

			return expand (res.getStringArray (filesRes), res.getStringArray (titlesRes), res.getStringArray (descriptionsRes), res.getStringArray (typesRes));
		}

		public PlaylistExpander expand (String[] files, String[] titles, String[] descriptions, String[] types)
		{
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		/**
		 * The playlist, or null when a feed could not be fetched or read, or when cancelled.
		 */
		public Playlist build ()
		{
			running = true;
			try
			{
				Playlist playlist = new Playlist ();
				copyStrings (this, playlist);
				playlist.id = key;
				playlist.folder = key == null ? null : key.substring (0, Math.max (0, key.indexOf ('/')));
				playlist.order = order;
				playlist.repeatMode = repeatMode;

				for (int i = 0; i < files.length && i < types.length && !cancelled; i++)
				{
					String title = i < titles.length ? titles[i] : "";
					String description = i < descriptions.length ? descriptions[i] : "";

					if (FEED.equalsIgnoreCase (types[i].trim ()))
					{
						playlist.items.addAll (fetchFeed (files[i]));
					}
					else
					{
						playlist.items.add (new AudioItem (title, description, files[i], AudioItem.Type.of (types[i])));
					}
				}
				if (order == PlaylistOrder.SHUFFLE)
				{
					playlist.shuffle ();
				}
				return cancelled ? null : playlist;
			}
			catch (IOException | XmlPullParserException e)
			{
				e.printStackTrace ();
				return null;
			}
			finally
			{
				running = false;
			}
		}

		// The items of an RSS feed that carry an audio enclosure; a document with no channel is no feed.
		private List<AudioItem> fetchFeed (String url) throws IOException, XmlPullParserException
		{
			List<AudioItem> tracks = new ArrayList<> ();

			fetching = true;
			HttpURLConnection connection = (HttpURLConnection) new URL (url).openConnection ();
			try (InputStream in = connection.getInputStream ())
			{
				XmlPullParser parser = Xml.newPullParser ();
				parser.setInput (in, null);

				AudioItem item = null;
				boolean channel = false;
				for (int event = parser.getEventType (); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next ())
				{
					String tag = parser.getName ();

					channel |= event == XmlPullParser.START_TAG && "channel".equals (tag);
					if (event == XmlPullParser.START_TAG && "item".equals (tag))
					{
						item = new AudioItem ("", "", null, AudioItem.Type.REMOTE);
					}
					else if (event == XmlPullParser.START_TAG && item != null && "title".equals (tag))
					{
						item.title = parser.nextText ();
					}
					else if (event == XmlPullParser.START_TAG && item != null && "description".equals (tag))
					{
						item.description = parser.nextText ();
					}
					else if (event == XmlPullParser.START_TAG && item != null && "enclosure".equals (tag))
					{
						item.uri = parser.getAttributeValue (null, "url");
					}
					else if (event == XmlPullParser.END_TAG && "item".equals (tag) && item != null)
					{
						if (item.uri != null)
						{
							tracks.add (item);
						}
						item = null;
					}
				}
				if (!channel)
				{
					throw new IOException ("Not a feed: " + url);
				}
			}
			finally
			{
				connection.disconnect ();
				fetching = false;
			}
			return tracks;
		}

		public boolean isRunning ()
		{
			return running;
		}

		// Waiting on a feed from the network.
		public boolean isPending ()
		{
			return fetching;
		}

		public boolean isCancelled ()
		{
			return cancelled;
		}

		public void cancel ()
		{
			cancelled = true;
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's files dir. load reads the file and
	 * its time; toPlaylist then gives the playlist it holds.
	 */
	public static class PlaylistStorage
	{
		public enum LoaderState { READY, LOADING, SAVING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.READY;
		// When the file was last written, in ms.
		public long timestamp;

		private Playlist playlist;

		public PlaylistStorage ()
		{
		}

		public PlaylistStorage (Playlist playlist)
		{
			this.playlist = playlist;
		}

		public void load (Context context, String filename) throws IOException
		{
			state = LoaderState.LOADING;
			File file = new File (context.getFilesDir (), filename);
			try (InputStream in = context.openFileInput (filename))
			{
				ByteArrayOutputStream text = new ByteArrayOutputStream ();
				byte[] buffer = new byte[8192];
				for (int n; state != LoaderState.CANCELLED && (n = in.read (buffer)) != -1; )
				{
					text.write (buffer, 0, n);
				}
				if (state == LoaderState.CANCELLED)
				{
					return;
				}
				timestamp = file.lastModified ();
				playlist = fromJson (new JSONObject (text.toString ("UTF-8")));
				state = LoaderState.DONE;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				state = LoaderState.FAILED;
				throw new IOException ("Not a playlist: " + filename, e);
			}
			catch (IOException e)
			{
				if (state != LoaderState.CANCELLED)
				{
					state = LoaderState.FAILED;
				}
				throw e;
			}
		}

		public Playlist toPlaylist (Context context)
		{
			return playlist;
		}

		public void save (Context context, String filename) throws IOException
		{
			state = LoaderState.SAVING;
			try (OutputStream out = context.openFileOutput (filename, Context.MODE_PRIVATE))
			{
				out.write (toJson (playlist).toString ().getBytes ("UTF-8"));
				state = LoaderState.DONE;
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException (e);
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
		}

		public boolean isRunning ()
		{
			return state == LoaderState.LOADING;
		}

		public boolean isPending ()
		{
			return state == LoaderState.SAVING;
		}

		public boolean isCancelled ()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed ()
		{
			return state == LoaderState.FAILED;
		}

		static JSONObject toJson (Playlist playlist) throws JSONException
		{
			JSONObject json = strings (playlist);
			json.put ("order", playlist.order.name ());
			json.put ("repeatMode", playlist.repeatMode.name ());
			json.put ("currentIndex", playlist.currentIndex);
			json.put ("shuffled", new JSONArray (playlist.shuffled));
			JSONArray items = new JSONArray ();
			for (AudioItem item : playlist.items)
			{
				items.put (strings (item).put ("type", item.type.name ()));
			}
			return json.put ("items", items);
		}

		static Playlist fromJson (JSONObject json) throws JSONException
		{
			Playlist playlist = new Playlist ();
			strings (json, playlist);
			playlist.order = PlaylistOrder.valueOf (json.getString ("order"));
			playlist.repeatMode = RepeatMode.valueOf (json.getString ("repeatMode"));
			JSONArray items = json.getJSONArray ("items");
			for (int i = 0; i < items.length (); i++)
			{
				JSONObject entry = items.getJSONObject (i);
				AudioItem item = new AudioItem (null, null, null, AudioItem.Type.valueOf (entry.getString ("type")));
				strings (entry, item);
				playlist.items.add (item);
			}
			JSONArray shuffled = json.getJSONArray ("shuffled");
			for (int i = 0; i < shuffled.length (); i++)
			{
				playlist.shuffled.add (shuffled.getInt (i));
			}
			playlist.setCurrentIndex (json.getInt ("currentIndex"));
			return playlist;
		}

		// The object's public String fields as JSON.
		private static JSONObject strings (Object from) throws JSONException
		{
			JSONObject json = new JSONObject ();
			for (Field field : from.getClass ().getFields ())
			{
				try
				{
					if (field.getType () == String.class)
					{
						json.putOpt (field.getName (), field.get (from));
					}
				}
				catch (IllegalAccessException ignored)
				{
					// public fields only
				}
			}
			return json;
		}

		private static void strings (JSONObject json, Object to)
		{
			for (Field field : to.getClass ().getFields ())
			{
				try
				{
					if (field.getType () == String.class && json.has (field.getName ()))
					{
						field.set (to, json.getString (field.getName ()));
					}
				}
				catch (IllegalAccessException | JSONException ignored)
				{
					// public String fields only
				}
			}
		}
	}
}
