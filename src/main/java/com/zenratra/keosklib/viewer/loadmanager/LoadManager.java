/*
 * Each LoadManager runs its work on one background thread with a priority queue. LOAD tasks run
 * before PRELOAD ones, and tasks of the same priority run in submission order, using a sequence
 * number shared by all instances. A task runs doInBackground off the main thread, then posts
 * doOnMainThread to the main looper, where it also leaves mTasks. Cancelling sets a flag that is
 * checked before the work and again before delivery, and pulls the task from the queue if it is
 * still waiting. mTasks is guarded by its own lock because callers and main-thread posts both
 * change it.
 */
package com.zenratra.keosklib.viewer.loadmanager;

import android.os.Handler;
import android.os.Looper;

import com.zenratra.keosklib.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs load work on one background thread, LOAD work before PRELOAD work and otherwise in order,
 * and posts each result to the main thread unless the work was removed meanwhile.
 */
public class LoadManager {

    private static final String LOG_TAG = LoadManager.class.getSimpleName();

    /**
     * Static, so ordering holds across instances; only the relative order within one queue
     * matters.
     */
    private static final AtomicLong sSequence = new AtomicLong();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * A core and maximum size of 1 makes the work serial. The PriorityBlockingQueue is unbounded,
     * so execute never rejects a task, and it orders waiting tasks by compareTo.
     */
    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
    /**
     * Tasks submitted and not yet delivered; stopAllTasks cancels through this set.
     */
    private final Set<LoadManagerTask> mTasks = new HashSet<LoadManagerTask>();

    public static abstract class WorkerCallable {

        public enum Priority {
            PRELOAD, LOAD
        }

        private final Priority mPriority;

        public WorkerCallable(Priority priority) {
            mPriority = priority;
        }

        /**
         * Runs on the background thread; its result goes to doOnMainThread.
         */
        public abstract Object doInBackground();

        public abstract void doOnMainThread(Object result);
    }

    public class LoadManagerTask implements Runnable, Comparable<LoadManagerTask> {

        private final WorkerCallable mWorker;
        private final long mSequence = sSequence.incrementAndGet();
        /**
         * Volatile because callers set it while the worker thread and main thread read it.
         */
        private volatile boolean mCancelled = false;

        private LoadManagerTask(WorkerCallable worker) {
            mWorker = worker;
        }

        @Override
        public void run() {
            // Catches a task cancelled after the executor took it from the queue but before it
            // started.
            if (mCancelled) {
                return;
            }
            Object result = null;
            try {
                result = mWorker.doInBackground();
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "load worker failed: " + e);
            }
            final Object workerResult = result;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The task leaves the set even when cancelled, so the set does not keep
                    // finished tasks.
                    synchronized (mTasks) {
                        mTasks.remove(LoadManagerTask.this);
                    }
                    // A cancel that comes after the work finished still stops delivery.
                    if (!mCancelled) {
                        mWorker.doOnMainThread(workerResult);
                    }
                }
            });
        }

        @Override
        public int compareTo(LoadManagerTask other) {
            if (mWorker.mPriority != other.mWorker.mPriority) {
                // For example, a LOAD task submitted after a waiting PRELOAD one still runs first,
                // and two LOAD tasks run in submission order; the task already running always
                // finishes.
                return mWorker.mPriority == WorkerCallable.Priority.LOAD ? -1 : 1;
            }
            return mSequence < other.mSequence ? -1 : (mSequence == other.mSequence ? 0 : 1);
        }
    }

    public LoadManager() {
    }

    public LoadManagerTask executeLoadWorker(WorkerCallable worker) {
        LoadManagerTask task = new LoadManagerTask(worker);
        synchronized (mTasks) {
            mTasks.add(task);
        }
        mExecutor.execute(task);
        return task;
    }

    /**
     * The task's result is dropped; a task still waiting does not run.
     */
    public void removeLoadWorker(LoadManagerTask task) {
        if (task == null) {
            return;
        }
        task.mCancelled = true;
        // Removal succeeds only while the task waits in the queue; a running task finishes its
        // work, but its result is dropped.
        mExecutor.remove(task);
        synchronized (mTasks) {
            mTasks.remove(task);
        }
    }

    public void stopAllTasks() {
        synchronized (mTasks) {
            // Done under the lock; tasks submitted after this loop run normally, so the manager
            // stays usable.
            for (LoadManagerTask task : mTasks) {
                task.mCancelled = true;
                mExecutor.remove(task);
            }
            mTasks.clear();
        }
    }
}
