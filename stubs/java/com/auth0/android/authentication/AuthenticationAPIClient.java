/*
 * Stand-in for the Auth0 sign-in SDK, which is not rebuilt here: nobody is signed in, and a web
 * login reports that sign-in is not available.
 */
package com.auth0.android.authentication;

import com.auth0.android.Auth0;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.result.Credentials;

public class AuthenticationAPIClient {

    public AuthenticationAPIClient(Auth0 auth0) {
    }

    public RenewRequest renewAuth(String refreshToken) {
        return new RenewRequest();
    }

    public static class RenewRequest {

        public RenewRequest addParameter(String name, String value) {
            return this;
        }

        public void start(BaseCallback<Credentials, AuthenticationException> callback) {
            callback.onFailure(new AuthenticationException("Sign-in is not available"));
        }
    }
}
