/*
 * Stand-in for the Auth0 sign-in SDK, which is not rebuilt here: nobody is signed in, and a web
 * login reports that sign-in is not available.
 */
package com.auth0.android;

import android.content.Context;

public class Auth0 {

    public Auth0(Context context) {
    }

    public void setOIDCConformant(boolean oidcConformant) {
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
    }
}
