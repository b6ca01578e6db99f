package com.zenratra.keosklib.magazine.download.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.factory.DAOFactory;
import com.zenratra.keosklib.magazine.download.MagazineDownload;
import com.zenratra.keosklib.magazine.download.ProgressUpdate;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Runs the issue downloads, one MagazineDownload per issue, and passes their progress to the
 * listeners. A finished issue gets its Download row (for the active user) and its cover
 * attributes, and its pending-download (Temp) row is removed. Started and bound by CoverManager.
 */
public class MagazineDownloadService extends Service {

    private static final String LOG_TAG = MagazineDownloadService.class.getSimpleName();

    private final IBinder mBinder = new MagazineDownloadBinder();
    private final ArrayList<ProgressUpdate> mListeners = new ArrayList<ProgressUpdate>();
    /**
     * Keyed by magId. An interrupted download stays here so it can be resumed; stopDownload and
     * completion remove it.
     */
    private final HashMap<String, MagazineDownload> mDownloads = new HashMap<String, MagazineDownload>();
    private final HashMap<String, CoverItem> mCoverItems = new HashMap<String, CoverItem>();
    // ids whose download is running (not stopped, interrupted or done)
    private final HashSet<String> mRunningDownloads = new HashSet<String>();

    public class MagazineDownloadBinder extends Binder {
        public MagazineDownloadService getService() {
            return MagazineDownloadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started only so that downloads outlive the binding activity
        return START_NOT_STICKY;
    }

    /**
     * Null is ignored (a disconnected client passes it).
     */
    public void addProgressUpdateListener(ProgressUpdate listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(ProgressUpdate listener) {
        mListeners.remove(listener);
    }

    /**
     * Downloads the issue, or resumes its interrupted download (a stopped one starts anew); a
     * running one is left alone.
     */
    public void startDownload(CoverItem coverItem) {
        String magId = coverItem.getMagId();
        // Repeated starts of a running download do nothing.
        if (mRunningDownloads.contains(magId)) {
            return;
        }
        // Only an interrupted download is still in mDownloads. A stopped one was removed by
        // stopDownload and falls through to a new MagazineDownload.
        MagazineDownload download = mDownloads.get(magId);
        if (download != null) {
            mRunningDownloads.add(magId);
            download.resumeDownload(magId);
            return;
        }
        try {
            // the ZIP is the full issue, so the full version is installed
            download = new MagazineDownload(this, coverItem.getTitle(), magId, coverItem.getOwnerId(), mProgressUpdate,
                    coverItem.getDownloadSize(), coverItem.getMagazineExternalId(), true);
        } catch (Paths.MediaNotMountedException e) {
            // Nothing is stored, so the next start tries again from scratch.
            Log.e(LOG_TAG, "no storage for magazine " + magId, e);
            mProgressUpdate.magazineDownloadInterupted(magId);
            return;
        }
        // Registered before downloadMagazine starts, so the completion callback finds the cover
        // item for recordDownload.
        mDownloads.put(magId, download);
        mCoverItems.put(magId, coverItem);
        mRunningDownloads.add(magId);
        download.downloadMagazine(coverItem);
    }

    public void stopDownload(String magId) {
        // a stop by the user ends the download and its pending row until Download is pressed again
        MagazineDownload download = mDownloads.remove(magId);
        if (download != null) {
            download.stopDownload(magId);
        }
        // The pending row is deleted even when no download was running.
        DatabaseManager.getInstance().getDAOFactory().getTempDAO(this).delete(magId);
    }

    private void recordDownload(String magId) {
        DAOFactory factory = DatabaseManager.getInstance().getDAOFactory();
        // The download is recorded for the user active at completion, not for the cover item's
        // owner.
        factory.getDownloadDAO(this).insert(DatabaseFacade.getActiveUserID(this), magId, System.currentTimeMillis());
        CoverItem coverItem = mCoverItems.get(magId);
        if (coverItem != null) {
            // A missing cover item skips the attributes, but the Download row is still written.
            DatabaseFacade.addMagazineAttribute(this, coverItem);
        }
        // This runs after the inserts, so if one of them throws, the pending row is kept.
        factory.getTempDAO(this).delete(magId);
    }

    private ArrayList<ProgressUpdate> listeners() {
        // a copy, so listeners may remove themselves while notified
        return new ArrayList<ProgressUpdate>(mListeners);
    }

    /**
     * Given to every MagazineDownload. It updates the service's own state first, then passes each
     * event to a copy of the listeners.
     */
    private final ProgressUpdate mProgressUpdate = new ProgressUpdate() {
        @Override
        public void updateProgress(String magId, int current, int max, boolean startProgressBar) {
            for (ProgressUpdate listener : listeners()) {
                listener.updateProgress(magId, current, max, startProgressBar);
            }
        }

        @Override
        public void magazineDownloadStopped(String magId) {
            mRunningDownloads.remove(magId);
            for (ProgressUpdate listener : listeners()) {
                listener.magazineDownloadStopped(magId);
            }
        }

        @Override
        public void magazineDownloadRestarted(String magId) {
            for (ProgressUpdate listener : listeners()) {
                listener.magazineDownloadRestarted(magId);
            }
        }

        @Override
        public void magazineDownloadInterupted(String magId) {
            // The entry in mDownloads is kept, so the next startDownload resumes instead of
            // starting over.
            mRunningDownloads.remove(magId);
            for (ProgressUpdate listener : listeners()) {
                listener.magazineDownloadInterupted(magId);
            }
        }

        @Override
        public void magazineDownloadComplete(String magId, int bytesReceived) {
            // A failed recording is only logged. The maps are still cleared and listeners still
            // told, so the issue never stays marked as running.
            try {
                recordDownload(magId);
            } catch (Exception e) {
                Log.e(LOG_TAG, "download of magazine " + magId + " not recorded", e);
            }
            mRunningDownloads.remove(magId);
            // After completion, a later startDownload builds a fresh MagazineDownload.
            mDownloads.remove(magId);
            mCoverItems.remove(magId);
            for (ProgressUpdate listener : listeners()) {
                listener.magazineDownloadComplete(magId, bytesReceived);
            }
        }
    };
}
