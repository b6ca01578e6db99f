package com.zenratra.keosklib.magazine.download;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;

import java.io.File;

/**
 * Deletes a downloaded issue's files in the background: its folder and its folder in the cache.
 * Params: the issue folder (String), the cache folder (File) and the magazine id (String).
 */
public class UnloadDownloadedMagazine extends AsyncTaskThreadPool<Object, Void, Void> {

    private static final String LOG_TAG = UnloadDownloadedMagazine.class.getSimpleName();

    @Override
    protected Void doInBackground(Object... params) {
        // Parameters come in a fixed order: String, File, String. Passing another type throws
        // ClassCastException in the background.
        String magazineDirectory = (String) params[0];
        File cacheDirectory = (File) params[1];
        String magId = (String) params[2];

        Paths.deleteFilesAndFolders(magazineDirectory);
        // Without a cache folder or an id, only the issue folder is deleted.
        if (cacheDirectory != null && magId != null) {
            Paths.deleteFilesAndFolders(new File(cacheDirectory, magId));
        }
        Log.d(LOG_TAG, "unloaded magazine " + magId);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread after both deletions are finished.
        Util.stopLoadingAnimation();
    }
}
