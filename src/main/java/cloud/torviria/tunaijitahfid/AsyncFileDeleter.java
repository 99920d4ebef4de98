/*
 * Runs as an AsyncTask: doInBackground deletes each path on a worker thread, and onPostExecute
 * hands the combined result to the callback when there is one.
 */
package cloud.torviria.tunaijitahfid;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then reports on the main thread whether every one
 * of them is gone.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
	private final DeleteCallback callback;

	public interface DeleteCallback {
		void onComplete(boolean success);
	}

	public AsyncFileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A failed delete counts only when the file still exists, so a path that is already
			// missing is a success; with no paths at all the result is true.
			if (!file.delete() && file.exists()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) {
			callback.onComplete(success);
		}
	}
}
