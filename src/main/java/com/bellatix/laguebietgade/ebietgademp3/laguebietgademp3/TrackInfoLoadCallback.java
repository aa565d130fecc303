/*
 * Takes a track info result for one item and fills the owner's fields from the result and the
 * item, closing dialog 3 and showing dialog 2.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class TrackInfoLoadCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio236815 owner;

    TrackInfoLoadCallback(Audio236815 audio236815, AudioItem audioitem) {
        owner = audio236815;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year, as
        // ClearTrackInfoRunnable does.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoAlbum = "";
            owner.trackInfoArtist = "";
            owner.trackInfoYear = "";
        }
        // Only artist, album and year come from the result; the shoutcast field is cleared either
        // way.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
