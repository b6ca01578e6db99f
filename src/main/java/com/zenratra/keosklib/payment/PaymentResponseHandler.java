package com.zenratra.keosklib.payment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.zenratra.keosklib.util.Log;

/**
 * Payment receiver of an activity: it starts the store's purchase screen from that activity. The
 * result comes back to the activity's onActivityResult, which hands it to
 * PaymentDispatcher.handlePurchaseIntentResult.
 */
public class PaymentResponseHandler extends PaymentBroadcastReceiver {

    private static final String LOG_TAG = "PaymentResponseHandler";

    private Activity mActivity;

    public PaymentResponseHandler(Activity activity) {
        mActivity = activity;
    }

    /**
     * The purchase screen starts from whichever activity was set last. Null makes incoming intents
     * be dropped with a log.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected void onPurchaseIntentReceived(PendingIntent pendingIntent, int requestCode) {
        if (mActivity == null || pendingIntent == null) {
            Log.e(LOG_TAG, "purchase screen not started: no activity or no intent");
            return;
        }
        try {
            // The requestCode is passed through unchanged so onActivityResult can tell this result
            // apart. The empty Intent and zero flags add nothing to the store's intent.
            mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e(LOG_TAG, "purchase screen not started: " + e);
        }
    }
}
