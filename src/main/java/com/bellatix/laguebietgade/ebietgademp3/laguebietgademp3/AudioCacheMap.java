/*
 * Keeps, for each audio URL, a CacheItem with its state, progress, file path and completeness, and
 * names the file a URL's download goes to. Setters add an entry on first use, getters answer
 * unknown URLs with a shared empty item, and every status set reaches the one listener. The whole
 * map crosses intents as a single JSON string, the same text AudioCacheSaver writes and
 * AudioCacheLoader reads back.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache as a map of URL to CacheItem. It travels between the cache service and its
 * saver and loader as a Parcelable, and is kept in a file as JSON. The files live in the "audio"
 * folder of the app's cache dir (java.io.tmpdir on Android).
 */
public class AudioCacheMap implements CacheLoadTask, Parcelable
{
	public static final AudioCacheMap EMPTY = new AudioCacheMap ();

	/**
	 * Keys are full URL strings; an entry appears only once a setter touches that URL, because
	 * reads go through getItem and never add one.
	 */
	private final Map<String, CacheItem> items = new HashMap<> ();
	private CacheListener listener;

	static String directory ()
	{
		return new File (System.getProperty ("java.io.tmpdir"), "audio").getPath ();
	}

	// Where the cached copy of a URL is kept; a cached copy is complete once it is there.
	static String filePathFor (String uri)
	{
		String name = Uri.parse (uri).getLastPathSegment ();
		return new File (directory (), Integer.toHexString (uri.hashCode ()) + "_" + (name == null ? "" : name)).getPath ();
	}

	private CacheItem item (String uri)
	{
		CacheItem item = items.get (uri);
		if (item == null)
		{
			items.put (uri, item = new CacheItem ());
		}
		return item;
	}

	@Override
	public CacheItem getItem (String uri)
	{
		// An unknown URL gets the shared CacheItem.empty(), with state NONE and an empty path, so
		// getItemStatus, getFilePath and isItemCached need no null checks.
		return items.containsKey (uri) ? items.get (uri) : CacheItem.empty ();
	}

	@Override
	public String getItemTitle (String uri)
	{
		// Only known URLs get a title; unknown ones, and URLs without a path, give an empty
		// string.
		String name = items.containsKey (uri) ? Uri.parse (uri).getLastPathSegment () : null;
		return name == null ? "" : name;
	}

	@Override
	public String getCacheDirectory ()
	{
		return directory ();
	}

	@Override
	public boolean hasItem (String uri)
	{
		return items.containsKey (uri);
	}

	@Override
	public void setListener (CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setItemProgress (String uri, int progress)
	{
		item (uri).progress = progress;
	}

	@Override
	public void setItemStatus (String uri, int progress, CacheItem.CacheState state)
	{
		item (uri).progress = progress;
		setItemStatus (uri, state);
	}

	@Override
	public void setItemStatus (String uri, CacheItem.CacheState state)
	{
		item (uri).state = state;
		// The listener hears every status set, even one equal to the old state; setItemProgress
		// alone never tells it.
		if (listener != null)
		{
			listener.onStatusChanged (uri, state);
		}
	}

	@Override
	public CacheItem.CacheState getItemStatus (String uri)
	{
		return getItem (uri).state;
	}

	@Override
	public void setItemPath (String uri, String path)
	{
		item (uri).path = path;
	}

	@Override
	public String getFilePath (String uri)
	{
		return getItem (uri).path;
	}

	@Override
	public void setItemCached (String uri, boolean cached)
	{
		item (uri).cached = cached;
	}

	@Override
	public boolean isItemCached (String uri)
	{
		return getItem (uri).cached;
	}

	@Override
	public String createFilePath (String uri)
	{
		return filePathFor (uri);
	}

	String toJson () throws JSONException
	{
		JSONObject json = new JSONObject ();
		for (Map.Entry<String, CacheItem> entry : items.entrySet ())
		{
			CacheItem item = entry.getValue ();
			// Each URL maps to an object with cached, state (the enum name), path and progress,
			// the four keys fromJson reads back.
			json.put (entry.getKey (), new JSONObject ().put ("cached", item.cached).put ("state", item.state.name ())
				.put ("path", item.path).put ("progress", item.progress));
		}
		return json.toString ();
	}

	static AudioCacheMap fromJson (String text) throws JSONException
	{
		AudioCacheMap map = new AudioCacheMap ();
		JSONObject json = new JSONObject (text);
		for (Iterator<String> uris = json.keys (); uris.hasNext (); )
		{
			String uri = uris.next ();
			JSONObject entry = json.getJSONObject (uri);
			CacheItem item = map.item (uri);
			item.cached = entry.getBoolean ("cached");
			// A missing key or wrong type throws JSONException; a state name CacheState lacks
			// throws IllegalArgumentException from valueOf.
			item.state = CacheItem.CacheState.valueOf (entry.getString ("state"));
			item.path = entry.getString ("path");
			item.progress = entry.getInt ("progress");
		}
		return map;
	}

	@Override
	public int describeContents ()
	{
		return 0;
	}

	@Override
	public void writeToParcel (Parcel out, int flags)
	{
		try
		{
			// The listener is not written, so a map rebuilt from a parcel starts with none.
			out.writeString (toJson ());
		}
		catch (JSONException e)
		{
			throw new IllegalStateException (e);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap> ()
	{
		@Override
		public AudioCacheMap createFromParcel (Parcel in)
		{
			try
			{
				return fromJson (in.readString ());
			}
			catch (JSONException e)
			{
				throw new IllegalStateException (e);
			}
		}

		@Override
		public AudioCacheMap[] newArray (int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
