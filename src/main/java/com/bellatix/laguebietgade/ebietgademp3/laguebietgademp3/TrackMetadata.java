package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * A live stream's status as its server's status page (/7.html) gives it:
 * "current listeners,online,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class TrackMetadata
{
	private static final TrackMetadata EMPTY = new TrackMetadata ();

	public int online, currentListeners, peakListeners, maxListeners, uniqueListeners, bitrate;
	private String songTitle = "";

	// No status known.
	public static TrackMetadata empty ()
	{
		return EMPTY;
	}

	// The status in a page's text, or null when it holds none.
	static TrackMetadata parse (String page)
	{
		String[] fields = page.replaceAll ("<[^>]*>", "").trim ().split (",", 7);
		try
		{
			TrackMetadata metadata = new TrackMetadata ();
			metadata.currentListeners = Integer.parseInt (fields[0].trim ());
			metadata.online = Integer.parseInt (fields[1].trim ());
			metadata.peakListeners = Integer.parseInt (fields[2].trim ());
			metadata.maxListeners = Integer.parseInt (fields[3].trim ());
			metadata.uniqueListeners = Integer.parseInt (fields[4].trim ());
			metadata.bitrate = Integer.parseInt (fields[5].trim ());
			metadata.songTitle = fields[6].trim ();
			return metadata;
		}
		catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
		{
			return null;
		}
	}

	// The song the stream plays now.
	public String getSongTitle ()
	{
		return songTitle;
	}
}
