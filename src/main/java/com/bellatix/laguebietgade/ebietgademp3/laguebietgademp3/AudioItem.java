package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.os.Parcel;
import android.os.Parcelable;

// One track of a playlist: an asset file (uri relative to the playlist's folder), a remote file
// or a live stream (uri is the URL).
public class AudioItem implements Parcelable
{
	public enum Type
	{
		ASSET, REMOTE, LIVE;

		public boolean isLive ()
		{
			return this == LIVE;
		}

		// The name a track takes in the _track_types arrays.
		static Type of (String name)
		{
			return valueOf (name.trim ().toUpperCase (java.util.Locale.ROOT));
		}
	}

	private static final AudioItem EMPTY = new AudioItem (null, null, null, Type.ASSET);

	public String title, artist, album, year, description, uri;
	public Type type;

	public AudioItem (String title, String description, String uri, Type type)
	{
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	public static AudioItem empty ()
	{
		return EMPTY;
	}

	// Its uri is a web address, which a share text shows.
	public boolean isRemote ()
	{
		return type != Type.ASSET;
	}

	// A remote file that AudioCacheService can download; a live stream has no end to download.
	public boolean isCacheable ()
	{
		return type == Type.REMOTE;
	}

	public boolean isAsset ()
	{
		return type == Type.ASSET;
	}

	public boolean isSameAs (AudioItem other)
	{
		return other != null && type == other.type && equal (uri, other.uri) && equal (title, other.title);
	}

	public static boolean areSame (AudioItem a, AudioItem b)
	{
		return a == null ? b == null : a.isSameAs (b);
	}

	static boolean equal (Object a, Object b)
	{
		return a == null ? b == null : a.equals (b);
	}

	@Override
	public int describeContents ()
	{
		return 0;
	}

	@Override
	public void writeToParcel (Parcel out, int flags)
	{
		out.writeStringArray (new String[] {title, artist, album, year, description, uri, type.name ()});
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem> ()
	{
		@Override
		public AudioItem createFromParcel (Parcel in)
		{
			String[] s = in.createStringArray ();
			AudioItem item = new AudioItem (s[0], s[4], s[5], Type.valueOf (s[6]));
			item.artist = s[1];
			item.album = s[2];
			item.year = s[3];
			return item;
		}

		@Override
		public AudioItem[] newArray (int size)
		{
			return new AudioItem[size];
		}
	};
}
