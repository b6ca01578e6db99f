/*
 * Stand-in for Google Cloud Messaging, the push service, which can't be had here: a registration
 * hands out a new token for the sender and no message ever arrives.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String senderId) throws IOException {
        if (senderId == null || senderId.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return senderId + ":" + UUID.randomUUID();
    }
}
