/*
 * Stand-in for the Auth0 sign-in SDK, which is not rebuilt here: nobody is signed in, and a web
 * login reports that sign-in is not available.
 */
package com.auth0.android.provider;

import android.app.Activity;
import android.content.Context;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationException;

import java.util.Map;

public final class WebAuthProvider {

    private WebAuthProvider() {
    }

    public static LoginBuilder init(Auth0 auth0) {
        return new LoginBuilder();
    }

    public static LoginBuilder login(Auth0 auth0) {
        return new LoginBuilder();
    }

    public static LogoutBuilder logout(Auth0 auth0) {
        return new LogoutBuilder();
    }

    public static class LoginBuilder {

        public LoginBuilder withScheme(String scheme) {
            return this;
        }

        public LoginBuilder withScope(String scope) {
            return this;
        }

        public LoginBuilder withAudience(String audience) {
            return this;
        }

        public LoginBuilder withParameters(Map<String, Object> parameters) {
            return this;
        }

        public void start(Activity activity, AuthCallback callback) {
            callback.onFailure(new AuthenticationException("Sign-in is not available"));
        }
    }

    public static class LogoutBuilder {

        public LogoutBuilder withScheme(String scheme) {
            return this;
        }

        /**
         * Nobody is signed in, so there is no session to end.
         */
        public void start(Context context, VoidCallback callback) {
            callback.onSuccess(null);
        }
    }
}
