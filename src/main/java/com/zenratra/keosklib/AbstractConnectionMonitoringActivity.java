/*
 * Watches internet reachability for an activity and turns each change into subclass callbacks.
 * onCreate records the current state and registers a receiver for connectivity broadcasts; each
 * broadcast checks again with Util.checkForInternetConnection, and onConnectivityChanged acts only
 * when the result differs from mIsConnected. When the connection returns, onConnectionEstablished
 * runs first. Then a fresh Authentificator starts, and its listener forwards each result to one of
 * the abstract authentication callbacks. The receiver exists from onCreate to onDestroy, so the
 * two must stay paired.
 */
package com.zenratra.keosklib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import java.util.Date;

/**
 * An activity that notices when the connection is lost and when it comes back. On its return
 * the app authenticates again, and the outcome arrives in one of the four authentication
 * callbacks.
 */
public abstract class AbstractConnectionMonitoringActivity extends AppCompatActivity {

    private static final String LOG_TAG = AbstractConnectionMonitoringActivity.class.getSimpleName();

    /**
     * The last known state. It is seeded in onCreate so that a broadcast reporting the same state
     * triggers nothing.
     */
    private boolean mIsConnected;

    private BroadcastReceiver mConnectivityReceiver;

    protected abstract void onConnectionLost();

    protected abstract void onConnectionEstablished();

    /**
     * Called only when no app token warning came earlier in the same authentication attempt.
     */
    protected abstract void onAuthentificationSucceeded();

    protected abstract void onAuthentificationSucceededWithAppTokenWarning(Date expiryDate, String expireInfoUrl, String message);

    protected abstract void onAuthentificationAppTokenExpired(Date expireDate, String expireInfoUrl, String message);

    /**
     * retryPossible and reason are passed on unchanged from the Authentificator's onAborted.
     */
    protected abstract void onAuthentificationAborted(boolean retryPossible, String reason);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The state is taken before registering, so the broadcast that comes on registration
        // usually matches it and is ignored.
        mIsConnected = Util.checkForInternetConnection();
        mConnectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onConnectivityChanged(Util.checkForInternetConnection());
            }
        };
        // Registered here and unregistered in onDestroy. Unregistering a receiver that was never
        // registered throws, so this pairing must be kept.
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mConnectivityReceiver);
        super.onDestroy();
    }

    /**
     * Only a change counts: the broadcast also comes when nothing changed for the app (for
     * example the sticky one on registering).
     */
    private void onConnectivityChanged(boolean connected) {
        if (connected == mIsConnected) {
            return;
        }
        // The new state is stored before any callback runs, so each transition is reported once.
        mIsConnected = connected;
        if (connected) {
            Log.d(LOG_TAG, "connection established");
            onConnectionEstablished();
            // Authentication starts only after onConnectionEstablished returns, so the subclass
            // hears of the connection before any authentication result.
            authentificate();
        } else {
            Log.d(LOG_TAG, "connection lost");
            onConnectionLost();
        }
    }

    private void authentificate() {
        // A new Authentificator and listener are made for each reconnection. mWarned therefore
        // starts false every time, so a warning from an earlier attempt never hides a later plain
        // success.
        Authentificator authentificator = new Authentificator();
        authentificator.setListener(new Authentificator.AuthentificatorListener() {

            // a warning is followed by onAuthentified; that success is already reported with it
            private boolean mWarned;

            @Override
            public void onAuthentified(String uuidServer) {
                if (!mWarned) {
                    onAuthentificationSucceeded();
                }
            }

            @Override
            public void onAppTokenWarning(Date expiryDate, String expireInfoUrl, String message) {
                mWarned = true;
                onAuthentificationSucceededWithAppTokenWarning(expiryDate, expireInfoUrl, message);
            }

            @Override
            public void onAppTokenExpired(Date expireDate, String expireInfoUrl, String message) {
                onAuthentificationAppTokenExpired(expireDate, expireInfoUrl, message);
            }

            @Override
            public void onAborted(boolean retryPossible, String reason) {
                onAuthentificationAborted(retryPossible, reason);
            }
        });
        authentificator.authentificate(this);
    }
}
