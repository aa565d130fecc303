package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

/**
 * TrackMetadataListener
 * 
 * handle tasks after loading of track info completed.
 * 
 *
 */

final class TrackMetadataListener implements
        TrackInfoListener {

    final Audio236817 audio;
    final AudioItem item;
    
    TrackMetadataListener(Audio236817 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
    
	@Override
    public final void onTrackInfo(TrackInfo txi) {
	    // remove any processing dialog windows
		audio.removeDialog(3);
	    
        // reset position controls
		audio.resetPositionControls();
        
	    // set UI objects
        audio.trackTitle =
                item.title;
        // Without track info, artist, album and genre become empty strings rather than null.
        if (txi != null) {
        	audio.trackArtist = txi.artist;
        	audio.trackAlbum = txi.album;
        	audio.trackGenre = txi.genre;
        } else {
        	audio.trackArtist = "";
        	audio.trackAlbum = "";
        	audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackDescription = 
                item.description;
        audio.updateMenuItems();
        // Set after all the track fields, so the refresh and the dialog that follow see a complete
        // track.
        audio.trackLoaded = true;

        audio.refreshPlayerUi();        
        
        // show the track dialog
        audio.showDialog(2);

	}
	
}
