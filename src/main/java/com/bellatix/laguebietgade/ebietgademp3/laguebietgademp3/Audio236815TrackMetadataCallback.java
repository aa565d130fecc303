package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

final class TrackMetadataCallback implements MediaResultLoader.Callback {
    final AudioItem item;
    final Audio236815 owner;

    TrackMetadataCallback(Audio236815 audio236815, AudioItem audioitem) {
        owner = audio236815;
        item = audioitem;
    }

    @Override
    public final void onSuccess(MediaResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String tag, int result) {
        switch (result) {
            default: break;
            case -3:
            case -1:
                owner.lastErrorHtml = tag;
                break;
        }
    }
}
