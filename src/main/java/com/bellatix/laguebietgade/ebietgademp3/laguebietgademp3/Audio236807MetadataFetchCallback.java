/*
 * Ties one AudioItem to an Audio236807 so that a fetched metadata result can be shown for that
 * item.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class Audio236807MetadataFetchCallback implements MetadataFetchTask.Callback
{
	final AudioItem item;
	
	Audio236807MetadataFetchCallback(Audio236807 audio1, AudioItem audioitem)
	{
		super();
		this.audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onResult(MediaResult mediaresult) {
		// The item captured at construction is passed along with the result, so the result is
		// shown for that item.
		audio.showTrackInfo(item, mediaresult);
	}

	@Override
	public final void onError(String error, int requestCode) {
		// Codes -3 and -1 keep the returned text in lastBadHtml. Other codes are ignored.
		switch (requestCode) {
		case -3:
		case -1:
			audio.lastBadHtml = error;
			break;
		default:
			break;
		}
	}

	final Audio236807 audio;
}
