/*
 * Runs the deletions on a background thread and hands a single all-succeeded flag to the callback
 * on the main thread.
 */
package pope.francis.news.dubapps;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background, then tells the callback on the main thread whether all of them
 * were deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= still tries every path after a failure; one failed delete makes the result false,
            // and no paths at all gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
