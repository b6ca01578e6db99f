package com.zenratra.keosklib.util;

import android.os.Handler;

/**
 * Asks its callback, again and again on the handler, whether the values it was given have changed,
 * until the callback answers true or the runnable is stopped.
 */
public class ValueChangeRunnable<T> implements Runnable {

    /**
     * 50 ms gives up to 20 checks a second.
     */
    private static final long CHECK_INTERVAL_MS = 50;

    public interface ValueChangeCallback<T> {
        boolean valuesChanged(T... values);
    }

    private final Handler mHandler;
    private final ValueChangeCallback<T> mCallback;
    private final T[] mValues;
    private boolean mStopped = false;

    public ValueChangeRunnable(Handler handler, ValueChangeCallback<T> callback, T[] values) {
        mHandler = handler;
        mCallback = callback;
        mValues = values;
    }

    @Override
    public void run() {
        // Runs on the handler's thread. Another pass is queued only while the callback answers
        // false.
        if (!mStopped && !mCallback.valuesChanged(mValues)) {
            mHandler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    }

    public void stop() {
        // The flag makes any later run do nothing, and removeCallbacks drops a pass that is
        // already queued.
        mStopped = true;
        mHandler.removeCallbacks(this);
    }
}
