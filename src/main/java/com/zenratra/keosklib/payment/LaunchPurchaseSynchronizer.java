package com.zenratra.keosklib.payment;

import android.content.Context;

/**
 * Synchronizes the purchases with the server once per app launch; a forced call (after a print
 * subscription was linked) synchronizes again.
 */
public class LaunchPurchaseSynchronizer {

    /**
     * Static, so the flag lasts for the life of the process.
     */
    private static boolean sSynchronized = false;

    public static synchronized void synchronizePurchases(Context context, boolean force) {
        if (force || !sSynchronized) {
            // Set before the call, so a synchronization that fails is not repeated until a forced
            // call.
            sSynchronized = true;
            PaymentDispatcher.synchronizePurchases(context);
        }
    }
}
