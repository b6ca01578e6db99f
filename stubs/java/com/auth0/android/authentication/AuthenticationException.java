/*
 * Stand-in for the Auth0 sign-in SDK, which is not rebuilt here: nobody is signed in, and a web
 * login reports that sign-in is not available.
 */
package com.auth0.android.authentication;

import com.auth0.android.Auth0Exception;

public class AuthenticationException extends Auth0Exception {

    public AuthenticationException(String message) {
        super(message);
    }
}
