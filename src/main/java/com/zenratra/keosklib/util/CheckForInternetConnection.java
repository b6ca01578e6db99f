/*
 * Runs Util.checkForInternetConnection on a worker thread and hands its result to a listener;
 * Util.checkForInternetConnection(listener) starts it on the thread pool.
 */
package com.zenratra.keosklib.util;

import com.zenratra.keosklib.AsyncTaskThreadPool;

/**
 * Checks the connection off the main thread and reports the answer on it.
 */
public class CheckForInternetConnection extends AsyncTaskThreadPool<Void, Void, Boolean> {

    public interface InternetConnectionListener {
        void onInternetConnectionCheckFinished(boolean connected);
    }

    private final InternetConnectionListener mListener;

    public CheckForInternetConnection(InternetConnectionListener listener) {
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return Util.checkForInternetConnection();
    }

    @Override
    protected void onPostExecute(Boolean connected) {
        // A null listener simply drops the result.
        if (mListener != null) {
            mListener.onInternetConnectionCheckFinished(connected);
        }
    }
}
