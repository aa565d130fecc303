package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.os.AsyncTask;

// A fetch of a track's details off the main thread; the screens keep the running one to cancel it.
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object>
{
}
