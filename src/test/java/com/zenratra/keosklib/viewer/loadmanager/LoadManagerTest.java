/*
 * Checks LoadManager's queue with four workers whose background halves all wait on one shared
 * latch, so every worker is queued before any of them finishes. Each worker appends to mEvents
 * from both halves, adding a suffix only when a half runs on the wrong thread, so the final list
 * proves both the thread and the order. The test expects the LOAD worker to overtake the earlier
 * PRELOAD one. It also expects results to reach the main thread only when its looper is idled, and
 * a worker removed while still queued to leave no entry.
 */
package com.zenratra.keosklib.viewer.loadmanager;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoadManagerTest {

    /**
     * Written by worker threads and by the main thread; background writes lock on the list.
     */
    private final List<String> mEvents = new ArrayList<String>();

    private LoadManager.WorkerCallable worker(LoadManager.WorkerCallable.Priority priority, final String name, final CountDownLatch gate, final CountDownLatch done) {
        return new LoadManager.WorkerCallable(priority) {
            @Override
            public Object doInBackground() {
                try {
                    // Waits at most 5 seconds for the test to open the gate, then goes on either
                    // way.
                    gate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                synchronized (mEvents) {
                    mEvents.add("background " + name + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""));
                }
                // Counted down before the result is returned, so the main-thread half may still be
                // unposted when the latch reaches zero; the polling loop below covers that gap.
                done.countDown();
                return name;
            }

            @Override
            public void doOnMainThread(Object result) {
                mEvents.add("main " + result + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
            }
        };
    }

    @Test
    public void resultsArePostedToTheMainThreadLoadWorkFirstAndRemovedWorkIsDropped() throws Exception {
        LoadManager manager = new LoadManager();
        CountDownLatch gate = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(3);
        CountDownLatch never = new CountDownLatch(1);

        // the first one holds the thread while the others queue
        manager.executeLoadWorker(worker(LoadManager.WorkerCallable.Priority.PRELOAD, "first", gate, done));
        manager.executeLoadWorker(worker(LoadManager.WorkerCallable.Priority.PRELOAD, "preload", gate, done));
        // Counts down never instead of done, so done waits for only the three kept workers; if
        // this worker ran anyway, its "background removed" entry would break the expected list.
        LoadManager.LoadManagerTask removed = manager.executeLoadWorker(worker(LoadManager.WorkerCallable.Priority.LOAD, "removed", gate, never));
        manager.executeLoadWorker(worker(LoadManager.WorkerCallable.Priority.LOAD, "load", gate, done));
        manager.removeLoadWorker(removed);
        assertTrue(mEvents.isEmpty());

        gate.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // nothing reached the main thread before its looper ran
        assertEquals(3, mEvents.size());
        // Robolectric's main looper runs posted work only when idled, so it is idled every 10 ms,
        // for up to 5 seconds, until all six entries exist.
        long end = System.currentTimeMillis() + 5000;
        while (mEvents.size() < 6 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }

        List<String> expected = new ArrayList<String>();
        expected.add("background first");
        // "load" was queued after "preload" but runs before it, its LOAD priority winning over
        // queue order.
        expected.add("background load");
        expected.add("background preload");
        // Main-thread results arrive in the same order as the background work finished.
        expected.add("main first");
        expected.add("main load");
        expected.add("main preload");
        assertEquals(expected, mEvents);
    }
}
