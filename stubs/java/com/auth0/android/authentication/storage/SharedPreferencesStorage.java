/*
 * Stand-in for the Auth0 sign-in SDK, which is not rebuilt here: nobody is signed in, and a web
 * login reports that sign-in is not available.
 */
package com.auth0.android.authentication.storage;

import android.content.Context;

public class SharedPreferencesStorage {

    public SharedPreferencesStorage(Context context) {
    }
}
