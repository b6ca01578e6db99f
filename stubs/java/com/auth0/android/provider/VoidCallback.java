/*
 * Stand-in for the Auth0 sign-in SDK, which is not rebuilt here: nobody is signed in, and a web
 * login reports that sign-in is not available.
 */
package com.auth0.android.provider;

import com.auth0.android.Auth0Exception;
import com.auth0.android.callback.BaseCallback;

public interface VoidCallback extends BaseCallback<Void, Auth0Exception> {
}
