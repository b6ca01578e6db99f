/*
 * Round-trips the push notification settings. The one-argument PushConfigApiCall reads them, and
 * the form taking a settings list writes them. The test reads the settings, turns off the first
 * group's "new_issue" flag, and writes back only that group. It then reads again to see the change
 * kept while the second group stays as it was. The read helper fails the test unless the answer is
 * 200.
 */
package com.zenratra.keosklib.serverapi.messaging;

import com.zenratra.keosklib.serverapi.CallRecorder;
import com.zenratra.keosklib.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushConfigApiCallTest {

    @Before
    public void startServer() {
        StubServer.start();
        StubServer.reset();
    }

    @Test
    public void aWrittenSettingIsReadBack() throws Exception {
        List<PushConfigApiCall.PushConfigResponse> config = read();
        assertEquals(2, config.size());
        assertEquals("grp-1", config.get(0).getGroupExternalId());
        assertEquals("Monthly", config.get(0).getGroupTitle());
        PushConfigApiCall.PushNotificationSettings newIssue = config.get(0).getPushNotificationSettings().get(0);
        assertEquals("new_issue", newIssue.getKey());
        assertTrue(newIssue.isValue());

        // switch "new issue" off for the first group
        newIssue.setValue(false);
        PushConfigApiCall.PushConfigSetting setting = new PushConfigApiCall.PushConfigSetting();
        setting.setGroup_external_id("grp-1");
        setting.setPush_notification_settings(config.get(0).getPushNotificationSettings());
        List<PushConfigApiCall.PushConfigSetting> settings = new ArrayList<>();
        settings.add(setting);
        CallRecorder<List<PushConfigApiCall.PushConfigResponse>> written = new CallRecorder<List<PushConfigApiCall.PushConfigResponse>>()
                .run(new PushConfigApiCall(RuntimeEnvironment.getApplication(), settings));
        // A successful write answers 204 with no body, so the response stays null.
        assertEquals(204, written.statusCode);
        assertNull(written.response);
        // Index 1, because the read at the start of the test was the first request to this path.
        assertEquals("PUT", StubServer.recordedRequests("/clientapi/v1/push/app/config").get(1).get("method"));

        config = read();
        assertFalse(config.get(0).getPushNotificationSettings().get(0).isValue());
        // The second group was not in the written list, so its value must be unchanged.
        assertTrue(config.get(1).getPushNotificationSettings().get(0).isValue());
    }

    private List<PushConfigApiCall.PushConfigResponse> read() throws Exception {
        CallRecorder<List<PushConfigApiCall.PushConfigResponse>> recorder = new CallRecorder<List<PushConfigApiCall.PushConfigResponse>>()
                .run(new PushConfigApiCall(RuntimeEnvironment.getApplication()));
        assertEquals(200, recorder.statusCode);
        return recorder.response;
    }
}
