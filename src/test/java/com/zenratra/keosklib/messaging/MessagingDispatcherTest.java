/*
 * Starts cloud messaging registration with a sender number and waits until a registration id is
 * saved in MessagingDispatcher's shared preferences. It then checks that the stored id begins with
 * that sender number followed by a colon.
 */
package com.zenratra.keosklib.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenratra.keosklib.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessagingDispatcherTest {

    @Test
    public void theSenderNumberLeadsToARegistration() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final SharedPreferences preferences = context.getSharedPreferences(MessagingDispatcher.PREFERENCES_NAME, Context.MODE_PRIVATE);

        MessagingDispatcher.startRegisterToCloudMessaging(context, "424242424242");

        // The id is written asynchronously, so the test polls until the preferences contain its
        // key.
        Await.until("the registration", new Await.Condition() {
            public boolean holds() {
                return preferences.contains(MessagingDispatcher.KEY_REGISTRATION_ID);
            }
        });
        assertTrue(preferences.getString(MessagingDispatcher.KEY_REGISTRATION_ID, "").startsWith("424242424242:"));
    }
}
