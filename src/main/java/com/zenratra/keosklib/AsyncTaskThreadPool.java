package com.zenratra.keosklib;

import android.os.AsyncTask;

/**
 * AsyncTask that runs in parallel with the others on the shared thread-pool executor.
 */
public abstract class AsyncTaskThreadPool<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Tasks started here do not wait for each other the way execute() does. The task is returned
     * so the caller can keep it.
     */
    @SafeVarargs
    public final AsyncTaskThreadPool<Params, Progress, Result> executeOnThreadPool(Params... params) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        return this;
    }
}
