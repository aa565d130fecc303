package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file off the main thread and tells its callback whether it went.
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onResult (boolean wasSuccessful);
	}

	private final DeleteCallback callback;

	public DeleteFileTask (DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground (String... paths)
	{
		return new File (paths[0]).delete ();
	}

	@Override
	protected void onPostExecute (Boolean deleted)
	{
		callback.onResult (deleted);
	}
}
