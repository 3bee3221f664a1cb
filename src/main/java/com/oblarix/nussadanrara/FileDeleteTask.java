/*
 * AsyncTask that deletes one file off the main thread and reports the outcome to an optional
 * callback.
 */
package com.oblarix.nussadanrara;

import android.os.AsyncTask;

import java.io.File;

/*
 * Deletes the file at the given path in the background and hands the result
 * to its callback on the main thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onDeleteResult(boolean deleted);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when no path is given, the path is
        // null, or File.delete fails, for example because the file is missing.
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // With a null callback the result is dropped.
        if (callback != null) {
            callback.onDeleteResult(deleted);
        }
    }
}
