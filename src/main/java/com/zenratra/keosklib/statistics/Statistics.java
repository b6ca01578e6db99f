/*
 * Keeps one statistics session that every caller shares through the singleton. sendEvent either
 * sends at once with the current session id, or queues the event and starts a single visit
 * request. onSessionStarted then stores the id, sends the queue and starts the keep-alive loop.
 * Every online event pushes the close timer back, and when the timer fires, the id is cleared and
 * a close request is sent.
 */
package com.zenratra.keosklib.statistics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The app's statistics session: a visit opens it, events are sent within it, pings keep it alive and
 * it is closed after a while without events. Offline, events wait in the offline tracking table
 * until sendOfflineTracking uploads them.
 */
public class Statistics {

    private static final String LOG_TAG = Statistics.class.getSimpleName();

    /**
     * Pings go out every minute while a session exists. Five minutes without an online event
     * closes the session.
     */
    static final long KEEP_ALIVE_INTERVAL_MS = 60 * 1000;
    static final long SESSION_TIMEOUT_MS = 5 * 60 * 1000;

    public enum StatisticsEventType {
        PAGE_VIEW(1), MAGAZINE_DOWNLOADED(2), MAGAZINE_BOUGHT(3), APP_EVENT(4);

        private final int mTypeCode;

        StatisticsEventType(int typeCode) {
            mTypeCode = typeCode;
        }

        public int getTypeCode() {
            return mTypeCode;
        }
    }

    private static Statistics sInstance;

    /**
     * Bound to the main looper, so both runnables run on the main thread whichever thread called
     * sendEvent.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Each entry is {type, content} and waits for the visit answer. The list is filled and emptied
     * only under the instance lock.
     */
    private final List<Object[]> mPendingEvents = new ArrayList<>();
    private String mSessionId;
    /**
     * True from the first queued event until the visit answers, so events arriving in parallel
     * start only one visit.
     */
    private boolean mVisitRunning = false;

    private final Runnable mKeepAlive = new Runnable() {
        @Override
        public void run() {
            String sessionId = getSessionId();
            // Once the close runnable clears the id, this chain stops on its next run instead of
            // posting itself again.
            if (sessionId != null) {
                new KeepSessionAlive().executeOnThreadPool(sessionId);
                mHandler.postDelayed(this, KEEP_ALIVE_INTERVAL_MS);
            }
        }
    };

    private final Runnable mCloseSession = new Runnable() {
        @Override
        public void run() {
            String sessionId;
            // The id is read and cleared under the lock. A later sendEvent then finds no session,
            // queues its event and opens a new visit.
            synchronized (Statistics.this) {
                sessionId = mSessionId;
                mSessionId = null;
            }
            mHandler.removeCallbacks(mKeepAlive);
            if (sessionId != null) {
                new CloseRequest().executeOnThreadPool(sessionId);
            }
        }
    };

    private Statistics() {
    }

    public static synchronized Statistics getInstance() {
        if (sInstance == null) {
            sInstance = new Statistics();
        }
        return sInstance;
    }

    public void magazineDownloadedEvent(Context context, String magId, String ownerId) {
        sendEvent(context, ownerId, magId, StatisticsEventType.MAGAZINE_DOWNLOADED, magId);
    }

    public void magazineBuyEvent(Context context, String magId, String ownerId, String subscriptionId) {
        sendEvent(context, ownerId, magId, StatisticsEventType.MAGAZINE_BOUGHT, subscriptionId);
    }

    /**
     * Sends the event within the session, opening one first where none is open; offline, the event
     * goes into the offline tracking table.
     */
    public void sendEvent(Context context, String ownerId, String magId, StatisticsEventType type, String content) {
        // Offline events skip the session entirely and leave the close timer alone.
        if (!Util.checkForInternetConnection()) {
            DatabaseManager.getInstance().getDAOFactory().getOfflineTrackingDAO(context)
                    .insert(ownerId, magId, String.valueOf(type.getTypeCode()), new Date(), content);
            return;
        }
        // Removing and then posting keeps only one close pending. For example, events at minutes 0
        // and 3 close the session at minute 8.
        mHandler.removeCallbacks(mCloseSession);
        mHandler.postDelayed(mCloseSession, SESSION_TIMEOUT_MS);
        synchronized (this) {
            if (mSessionId != null) {
                new SendTrackingEvent().executeOnThreadPool(mSessionId, type, content);
                return;
            }
            // No session yet, so the event waits. If a visit is already running, its answer will
            // send this event.
            mPendingEvents.add(new Object[]{type, content});
            if (mVisitRunning) {
                return;
            }
            mVisitRunning = true;
        }
        startVisit(context, magId);
    }

    private void startVisit(Context context, String magId) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        VisitRequest visitRequest = new VisitRequest();
        visitRequest.setMagid(magId);
        visitRequest.setClient("android");
        visitRequest.setClientVersion(getAppVersion(context));
        visitRequest.setDevice(Build.MODEL);
        visitRequest.setOs("Android");
        visitRequest.setOsVersion(Build.VERSION.RELEASE);
        visitRequest.setResolution(metrics.widthPixels + "x" + metrics.heightPixels);
        visitRequest.setVisitRequestListener(new VisitRequest.VisitRequestListener() {
            @Override
            public void onVisitRequestFinished(VisitResponseObject visitResponseObject) {
                // A missing answer object becomes a null session id, which drops the queued
                // events.
                onSessionStarted(visitResponseObject == null ? null : visitResponseObject.getSessionId());
            }
        });
        visitRequest.executeOnThreadPool();
    }

    private void onSessionStarted(String sessionId) {
        List<Object[]> events;
        synchronized (this) {
            mVisitRunning = false;
            mSessionId = sessionId;
            events = new ArrayList<>(mPendingEvents);
            mPendingEvents.clear();
        }
        // On failure mSessionId stays null and mVisitRunning false, so the next online event
        // starts a new visit.
        if (sessionId == null) {
            Log.w(LOG_TAG, "no statistics session, " + events.size() + " events dropped");
            return;
        }
        for (Object[] event : events) {
            new SendTrackingEvent().executeOnThreadPool(sessionId, event[0], event[1]);
        }
        // Removing first avoids two keep-alive chains when a new session starts while an old ping
        // is still posted.
        mHandler.removeCallbacks(mKeepAlive);
        mHandler.postDelayed(mKeepAlive, KEEP_ALIVE_INTERVAL_MS);
    }

    private synchronized String getSessionId() {
        return mSessionId;
    }

    /**
     * Uploads the events kept while offline, if there are any.
     */
    public void sendOfflineTracking(Context context) {
        if (DatabaseManager.getInstance().getDAOFactory().getOfflineTrackingDAO(context).select().isEmpty()) {
            return;
        }
        try {
            // The upload needs the app root folder. If storage is not mounted, this call sends
            // nothing.
            Paths.createFolder(Paths.getPath(context, Paths.PathType.APP_ROOT, null));
        } catch (Paths.MediaNotMountedException e) {
            Log.w(LOG_TAG, "offline tracking not sent", e);
            return;
        }
        new CsvFileUpload(context, getAppVersion(context)).executeOnThreadPool();
    }

    private static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty version string instead of failing the visit or
            // upload.
            return "";
        }
    }
}
