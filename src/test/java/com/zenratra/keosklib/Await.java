package com.zenratra.keosklib;

import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.fail;

/**
 * Lets the main looper and the background tasks run until a condition holds (10 s at most).
 */
public final class Await {

    public interface Condition {
        boolean holds() throws Exception;
    }

    private Await() {
    }

    public static void until(String what, Condition condition) throws Exception {
        // The condition is checked before the deadline, so it always runs at least once; fail
        // throws and ends the loop.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for: " + what);
            }
            // Idling delivers what background tasks posted to the main thread; the sleep lets
            // those tasks progress.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
