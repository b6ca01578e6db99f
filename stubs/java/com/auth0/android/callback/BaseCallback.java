/*
 * Stand-in for the Auth0 sign-in SDK, which is not rebuilt here: nobody is signed in, and a web
 * login reports that sign-in is not available.
 */
package com.auth0.android.callback;

import com.auth0.android.Auth0Exception;

public interface BaseCallback<T, U extends Auth0Exception> {

    void onSuccess(T payload);

    void onFailure(U error);
}
