/*
 * Opens the share preview with a subject and an HTML body, then presses send with no recipient
 * entered. It expects a toast instead of a send, and the task to stay PENDING, that is, never
 * executed.
 */
package com.zenratra.keosklib.viewer.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.EditText;

import com.zenratra.keosklib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SendShareEmailTest {

    @Test
    public void previewShowsSubjectAndSendWithoutRecipientSendsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SendShareEmail share = new SendShareEmail(activity);

        share.showPreviewDialog("Issue 12", "<p>Read this</p>");

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText subject = (EditText) dialog.findViewById(R.id.share_subject_subjectinput);
        // The preview's subject field is filled in from the first argument.
        assertEquals("Issue 12", subject.getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted main-thread work so the toast exists before it is read.
        ShadowLooper.idleMainLooper();

        assertEquals("Share canceled, no email recipient provided", ShadowToast.getTextOfLatestToast());
        assertEquals(AsyncTask.Status.PENDING, share.getStatus());
    }
}
