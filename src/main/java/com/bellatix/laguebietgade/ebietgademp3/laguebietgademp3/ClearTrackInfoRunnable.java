/*
 * Fills the owner's track info fields with only the item's title and description, blanks the rest,
 * clears the pending fetch, then swaps dialog 3 for dialog 2.
 */
package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class ClearTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio236815 owner;

    ClearTrackInfoRunnable(Audio236815 audio236815, AudioItem audioitem) {
        owner = audio236815;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // Album, artist, year and shoutcast are blanked so no earlier track's values remain in
        // dialog 2.
        owner.trackInfoAlbum = "";
        owner.trackInfoArtist = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
