/*
 * Stand-in for the Auth0 sign-in SDK, which is not rebuilt here: nobody is signed in, and a web
 * login reports that sign-in is not available.
 */
package com.auth0.android.result;

public class Credentials {

    private final String mIdToken;
    private final String mAccessToken;
    private final String mRefreshToken;

    public Credentials(String idToken, String accessToken, String refreshToken) {
        mIdToken = idToken;
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
    }

    public String getIdToken() {
        return mIdToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }
}
