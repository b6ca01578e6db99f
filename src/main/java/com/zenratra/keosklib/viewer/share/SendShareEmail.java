/*
 * Shows an HTML preview dialog for a share email and, on Send, fetches a Google OAuth2 mail token
 * through AccountManager and mails the HTML body over SMTP. showPreviewDialog stores the subject
 * and body, and its Send button stores the recipient and edited subject before executing this
 * task. doInBackground only requests the token; the account callback starts a second background
 * task that calls sendMail. connectToSmtp puts the mail session in mSession, which sendMail then
 * uses to build the message, and failures in the callback or in sendMail end in a toast.
 */
package com.zenratra.keosklib.viewer.share;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.sun.mail.smtp.SMTPTransport;
import com.sun.mail.util.BASE64EncoderStream;
import com.zenratra.keosklib.R;

import java.io.IOException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SendShareEmail extends AsyncTask<Void, Object, String> {

    String TAG = SendShareEmail.class.getSimpleName();

    private Session mSession;
    /**
     * Passed to the session's setDebug, turning JavaMail protocol tracing on or off.
     */
    private static boolean USE_DEBUG = false;

    /**
     * Filled by the preview dialog before the task runs and read by sendMail on a background
     * thread.
     */
    private String mRecipient;
    private String mSubject;
    private String mBody;

    private Activity mActivity;

    public SendShareEmail(Activity activity) {
        mActivity = activity;
    }

    public void showPreviewDialog(String subject, String body) {
        mBody = body;
        mSubject = subject;
        // Preview
        AlertDialog.Builder previewDialog = new AlertDialog.Builder(mActivity);
        previewDialog.setTitle("Preview");

        View dialogLayout = LayoutInflater.from(mActivity).inflate(com.zenratra.keosklib.R.layout.share_email, null);

        WebView webView = (WebView) dialogLayout.findViewById(com.zenratra.keosklib.R.id.share_email_preview);
        final EditText emailInput = (EditText)dialogLayout.findViewById(com.zenratra.keosklib.R.id.share_email_emailinput);
        final EditText subjectInput = (EditText)dialogLayout.findViewById(com.zenratra.keosklib.R.id.share_subject_subjectinput);
        subjectInput.setText(mSubject);
        // The preview renders the same body that sendMail later sends as the message's only part.
        webView.loadData(body, "text/html", null);
        // Returning true without loading anything stops link taps from navigating away from the
        // preview.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                return true;
            }
        });
        previewDialog.setView(dialogLayout);

        previewDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        previewDialog.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A blank or whitespace-only recipient cancels the send, but the recipient stored
                // below is the untrimmed text.
                if (emailInput.getText().toString().trim().equals("")) {
                    Toast.makeText(mActivity, "Share canceled, no email recipient provided", Toast.LENGTH_SHORT).show();
                    return;
                }
                mRecipient = emailInput.getText().toString();
                mSubject = subjectInput.getText().toString();
                // An AsyncTask runs only once, so each instance sends at most one email; a second
                // execute throws IllegalStateException.
                execute();
            }
        });
        previewDialog.show();
        // End Preview
    }

    /**
     * Always returns null; the email goes out later from the account callback, not from this
     * result.
     */
    @Override
    protected String doInBackground(Void... params) {
        return buildToken();
    }

    /**
     * Requires STARTTLS and enables SASL, keeps the session in mSession for sendMail's
     * MimeMessage, and connects before returning the open transport.
     */
    private SMTPTransport connectToSmtp(String host, int port, String userEmail, String oauthToken) throws Exception {

        Properties props = new Properties();
        props.put("mail.smtp.starttls.enable","true");
        props.put("mail.smtp.starttls.required","true");
        props.put("mail.smtp.sasl.enable","true");
        props.put("mail.smtp.sasl.mechanisms","");
        props.put("mail.imaps.sasl.mechanisms.oauth2.oauthToken", oauthToken);
        mSession = Session.getInstance(props);
        mSession.setDebug(USE_DEBUG);
        final URLName unusedUrlName = null;
        SMTPTransport transport = new SMTPTransport(mSession, unusedUrlName);

        // If the password is non-null, SMTP tries to do AUTH LOGIN.
        final String emptyPassword = null;
        transport.connect(host, port, userEmail, emptyPassword);
        return transport;
    }

    /**
     * Sends an email from the given account.
     *
     */
    private synchronized void sendMail(ShareAuthTokenResponse response) {

        // Any exception from connecting, addressing, authenticating or sending is caught below,
        // logged and reported by a toast, never rethrown; synchronized stops concurrent calls on
        // one instance from overlapping on mSession.
        try {

            SMTPTransport smtpTransport = connectToSmtp("", 587, response.getAccountName(), response.getAuthToken());
            Message message = new MimeMessage(mSession);
            message.setFrom(new InternetAddress(response.getAccountName()));
            // InternetAddress.parse accepts a comma-separated list, so several recipients may be
            // typed; bad syntax throws and ends in the failure toast.
            message.setRecipients(Message.RecipientType.TO,InternetAddress.parse(mRecipient));
            message.setSubject(mSubject);
            new MimeBodyPart();
            Multipart multiPart = new MimeMultipart();
            MimeBodyPart html_body_part = new MimeBodyPart();
            html_body_part.setContent(mBody,"text/html; charset=utf-8");
            multiPart.addBodyPart(html_body_part);


            message.setContent(multiPart);
            String authString = String.format("", response.getAccountName(), response.getAuthToken());
            byte[] authBytes = authString.getBytes();
            // The formatted account name and token are Base64-encoded into a raw SMTP command;
            // issueCommand throws unless the reply code is 235, successful authentication, so
            // nothing is sent without it.
            String authCommand = "" +  new String(BASE64EncoderStream.encode(authBytes));

            smtpTransport.issueCommand(authCommand, 235);

            smtpTransport.sendMessage(message, message.getAllRecipients());

        } catch (Exception e) {
            Log.d(TAG, e.getMessage() + " " + e.getClass().toString());
            showNotSent();
        }
    }

    /**
     * Posts to the UI thread because it is called from background tasks and from the account
     * callback.
     */
    private void showNotSent() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, "Share failed, the email was not sent", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns at once with null; AccountManager may ask for account choice or consent through the
     * activity and later hands the result to AMCallback, on the main thread since the handler is
     * null.
     */
    private String buildToken() {
        AccountManager accountManager = AccountManager.get(mActivity);
        accountManager.getAuthTokenByFeatures("com.google", "oauth2:https://mail.google.com/", null, mActivity, null, null,
                new AMCallback(), null);
        return null;
    }

    private class AMCallback implements AccountManagerCallback<Bundle> {

        @Override
        public void run(AccountManagerFuture<Bundle> future) {

            try {

                // getResult throws the exceptions caught below when the request is cancelled, the
                // authenticator fails or I/O fails.
                final Bundle bundle = future.getResult();
                // Sending needs network access, which the main thread does not allow, so it moves
                // to a new background task.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        sendMail(new ShareAuthTokenResponse(bundle.getString(AccountManager.KEY_ACCOUNT_NAME), bundle.getString(AccountManager.KEY_AUTHTOKEN)));
                        return null;
                    }
                }.execute();

            } catch (OperationCanceledException e) {
                Log.e("", e.getMessage(), e);
                System.out.println("User appears to have denied auth request");
                showNotSent();
            } catch (AuthenticatorException e) {
                Log.e("", e.getMessage(), e);
                showNotSent();
            } catch (IOException e) {
                Log.e("", e.getMessage(), e);
                showNotSent();
            }
        }
    }

    /**
     * Holds the account name and token read from the callback's bundle for one sendMail call.
     */
    private class ShareAuthTokenResponse {
        private String mAccountName;
        private String mAuthToken;

        public ShareAuthTokenResponse(String accountName, String authToken) {
            mAccountName = accountName;
            mAuthToken = authToken;
        }

        public String getAccountName() {
            return mAccountName;
        }

        public String getAuthToken() {
            return mAuthToken;
        }

    }
}
