package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * ShowTrackRunnable
 * 
 * Shows the track dialog without additional track info.
 * 
 *
 */

final class ShowTrackRunnable implements Runnable {
	
	final Audio236817 audio;
	final AudioItem item;
	
	ShowTrackRunnable(Audio236817 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
    public final void run() {

        // remove any progress dialogs
        audio.removeDialog(3);

        // reset position controls
        audio.resetPositionControls();
        audio.refreshPlayerUi();

        // populate user interface
        audio.trackTitle =
                item.title;

        // These are empty strings, not null, the same as TrackMetadataListener uses when no track
        // info arrives.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackDescription = 
                item.description;
        audio.updateMenuItems();
        // Set after the fields above, so the dialog opened next finds them filled.
        audio.trackLoaded = true;

        audio.showDialog(2);
        
    }
}
