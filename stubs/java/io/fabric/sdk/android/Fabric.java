/*
 * Stand-in for Fabric, the crash-reporting kit loader, which can't be had here: it starts nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
    }
}
