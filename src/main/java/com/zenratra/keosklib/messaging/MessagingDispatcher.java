/*
 * Registers with Google Cloud Messaging on a pool thread, because register does network work and
 * blocks. The returned token is stored under registration_id in the private "messaging"
 * preferences. A failed registration is only logged, and any token stored earlier stays in place.
 */
package com.zenratra.keosklib.messaging;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.util.Log;

import java.io.IOException;

/**
 * Registers the app for push messages with the sender number the server gives, and keeps the token.
 */
public final class MessagingDispatcher {

    private static final String LOG_TAG = MessagingDispatcher.class.getSimpleName();

    /**
     * These names are package-private, so other classes in this package can read the token from
     * the same preferences.
     */
    static final String PREFERENCES_NAME = "messaging";
    static final String KEY_REGISTRATION_ID = "registration_id";

    private MessagingDispatcher() {
    }

    public static void startRegisterToCloudMessaging(final Context context, final String projectNumber) {
        new AsyncTaskThreadPool<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String registrationId = GoogleCloudMessaging.getInstance(context).register(projectNumber);
                    // apply writes to disk asynchronously, so the background thread does not wait
                    // for the write.
                    context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                            .putString(KEY_REGISTRATION_ID, registrationId).apply();
                } catch (IOException e) {
                    Log.w(LOG_TAG, "push registration failed", e);
                }
                return null;
            }
        }.executeOnThreadPool();
    }
}
