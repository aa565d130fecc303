package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class TrackInfoLoadCallback implements LoadCallback {
    final AudioItem item;
    final Audio236815 owner;

    TrackInfoLoadCallback(Audio236815 audio236815, AudioItem audioitem) {
        owner = audio236815;
        item = audioitem;
    }

    /**
     * Fields are set before updateTrackInfoText and showDialog(2) so the dialog shows this track.
     * A null trackinfo leaves artist, album and year empty.
     */
    @Override
    public final void onLoaded(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.resetTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoAlbum = "";
            owner.trackInfoArtist = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
