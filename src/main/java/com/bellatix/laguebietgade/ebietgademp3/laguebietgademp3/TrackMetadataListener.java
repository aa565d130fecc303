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
	    
		audio.trackInfoTask = null;
        
	    // set UI objects
        audio.trackInfoTitle =
                item.title;
        // Without track info, artist, album and year become empty strings rather than null.
        if (txi != null) {
        	audio.trackInfoArtist = txi.artist;
        	audio.trackInfoAlbum = txi.album;
        	audio.trackInfoYear = txi.year;
        } else {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = 
                item.description;
        audio.trackInfoScrollY = 0;
        // Set after all the track fields, so the refresh and the dialog that follow see a complete
        // track.
        audio.showingTrackInfo = true;

        audio.pendingItem = null;        
        
        // show the track dialog
        audio.showDialog(2);

	}
	
}
