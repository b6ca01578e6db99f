/*
 * Stand-in for the Auth0 sign-in SDK, which is not rebuilt here: nobody is signed in, and a web
 * login reports that sign-in is not available.
 */
package com.auth0.android.authentication.storage;

import android.content.Context;

import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.result.Credentials;

public class SecureCredentialsManager {

    public SecureCredentialsManager(Context context, AuthenticationAPIClient client, SharedPreferencesStorage storage) {
    }

    public boolean hasValidCredentials() {
        return false;
    }

    public void getCredentials(BaseCallback<Credentials, CredentialsManagerException> callback) {
        callback.onFailure(new CredentialsManagerException("No credentials were stored"));
    }

    public void saveCredentials(Credentials credentials) {
    }

    public void clearCredentials() {
    }
}
