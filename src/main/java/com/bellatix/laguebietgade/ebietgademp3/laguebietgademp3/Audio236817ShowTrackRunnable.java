package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * Audio236817ShowTrackRunnable
 * 
 * Shows the track dialog without additional track info.
 * 
 *
 */

final class Audio236817ShowTrackRunnable implements Runnable {
	
	final Audio236817 audio;
	final AudioItem item;
	
	Audio236817ShowTrackRunnable(Audio236817 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
    public final void run() {

        // remove any progress dialogs
        audio.removeDialog(3);

        // forget the finished request
        audio.trackInfoTask = null;
        audio.pendingItem = null;

        // populate user interface
        audio.trackInfoTitle =
                item.title;

        // These are empty strings, not null, the same as TrackMetadataListener uses when no track
        // info arrives.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = 
                item.description;
        audio.trackInfoScrollY = 0;
        // Set after the fields above, so the dialog opened next finds them filled.
        audio.showingTrackInfo = true;

        audio.showDialog(2);
        
    }
}
