/*
 * Runs File.delete on the first path passed to execute on a background thread, and hands its
 * boolean result to the optional callback on the main thread.
 */
package com.mivorio.dev28487.app291146;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the outcome there.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only paths[0] is used; File.delete returns false rather than throwing when the file is
		// missing.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) callback.onDeleted(success);
	}
}
