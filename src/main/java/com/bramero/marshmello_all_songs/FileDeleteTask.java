/*
 * Deletes files off the main thread with AsyncTask. doInBackground tries each path and combines
 * the results. onPostExecute then passes the single result to an optional callback on the main
 * thread.
 */
package com.bramero.marshmello_all_songs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background, then reports on the main thread whether all of them
 * are gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleteTask(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected final Boolean doInBackground(final String... paths) {
		boolean success = true;
		for (final String path : paths) {
			final File file = new File(path);
			// A path that is already missing counts as deleted, and every path is tried even after
			// a failure.
			success &= file.delete() || !file.exists();
		}
		return success;
	}

	@Override
	protected final void onPostExecute(final Boolean success) {
		// A null callback means the result is dropped.
		if (this.callback != null) {
			this.callback.onComplete(success);
		}
	}
}
