package com.music.newpunjabisongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and tells, on the main thread, whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used.
		File file = new File(paths[0]);
		// A file that was already absent also counts as deleted; false only when it is still
		// there.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onResult(result);
	}
}
