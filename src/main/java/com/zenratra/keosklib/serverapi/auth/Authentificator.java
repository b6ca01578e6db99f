/*
 * Registers this device with the server: it gathers an OS label, the UI language and the screen
 * resolution, makes sure a random UUID is stored in the "MyDataDocument" preferences, and sends
 * one AuthentificateUUIDApiCall. When AppConfig enables Auth0 and stored credentials are valid,
 * the call is sent from the credentials callback instead, carrying the ID token's app_metadata and
 * publishing subscription group ids through Util. Two inner listeners turn the server outcome into
 * a stored key under APP_ID_KEY, applied app settings and calls on the AuthentificatorListener.
 * Callbacks read mListener when they fire, so with no listener set the outcome is dropped.
 */
package com.zenratra.keosklib.serverapi.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.auth0.android.authentication.storage.SecureCredentialsManager;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.result.Credentials;
import com.google.gson.Gson;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.auth.AuthentificateUUIDApiCall.UUIDResponse;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Authentificator  {
	private static final String LOG_TAG = "Authentificator";
	
	/**
	 * Preference key of the locally generated device UUID; written once by authentificate and read
	 * by the static getUUID.
	 */
	public static final String UUID_KEY = "uuidKey";
	/**
	 * Preference key of the key returned by the server; it is removed again when a later response
	 * carries no key or an empty one.
	 */
	public static final String APP_ID_KEY = "appId";
	public static final int AUTH_MAX_RETRY = 3;

	/**
	 * Device details filled by authentificate and sent with every registration call.
	 */
	private String mOs;
	private String mLanguage;
	private String mResolution;
	
	/**
	 * Opened lazily and also used by RegisterUUIDListener, which only runs after authentificate
	 * has assigned it.
	 */
	private SharedPreferences mPreferences;
	
	/**
	 * Kept from authentificate for the Auth0 objects and for AppConfig when settings arrive.
	 */
	private Context mContext;
	
	private AuthentificatorListener mListener;
	
	/**
	 * The context is only used on the first call; later calls return the cached instance.
	 */
	private SharedPreferences getSharedPreferences(Context context) {
		if (mPreferences == null)
			mPreferences = context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
		
		return mPreferences;
	}
	
	public AuthentificatorListener getListener() {
		return mListener;
	}

	public void setListener(AuthentificatorListener listener) {
		this.mListener = listener;
	}
	
	/**
	 * Reads the same preferences file without an instance; returns null until authentificate has
	 * stored a UUID.
	 */
	public static String getUUID(Context ctx) {
		SharedPreferences mPreferences = ctx.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
		
		return mPreferences.getString(Authentificator.UUID_KEY, null);
	}
	
	/**
	 * Returns true only when no UUID was stored yet and a new one was generated, e.g. on first
	 * launch; the server result arrives later through the listener.
	 */
	public boolean authentificate(Context context) {
		mContext = context;
		mPreferences = getSharedPreferences(context);
		
		// The space is already percent-encoded, so the value is "Android%20" followed by the
		// release string.
		mOs = "Android%20" + Build.VERSION.RELEASE;
		mLanguage = context.getResources().getConfiguration().locale.getLanguage();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Locale.US keeps ASCII digits; a 1080 by 1920 display gives "1080x1920".
		mResolution = String.format(Locale.US,"%dx%d", metrics.widthPixels, metrics.heightPixels);
		
		boolean newAppID = false;

		String uuid = mPreferences.getString(UUID_KEY, null);
		if(uuid == null){
			uuid = generateUUID();
			
			// commit writes synchronously, so the UUID is persisted before the call that uses it
			// is sent.
			mPreferences.edit().putString(UUID_KEY, uuid).commit();
			newAppID = true;
		}
		
		authentificateUUID(AppConfig.getInstance().getAppToken(), uuid, mResolution, mLanguage, mOs);
		
		return newAppID;
	}

	private String generateUUID() {
		String uuid;
		uuid = UUID.randomUUID().toString();
		return uuid;
	}
	
	/**
	 * Exactly one call is sent per path: directly when send stays true, or from the credentials
	 * callback.
	 */
	private void authentificateUUID(final String appToken, final String uuid, final String resolution, final String language, final String os) {
		boolean send = true;
		
		if (AppConfig.getInstance().getUseAuth0()) {
			Auth0 account = new Auth0(mContext);
			account.setOIDCConformant(true);
			AuthenticationAPIClient authenticationClient = new AuthenticationAPIClient(account);
			final SecureCredentialsManager manager = new SecureCredentialsManager(mContext, authenticationClient, new SharedPreferencesStorage(mContext));
			// Without valid stored credentials the code falls through to the plain call below.
			if (manager.hasValidCredentials()) {
				manager.getCredentials(new BaseCallback<Credentials, CredentialsManagerException>() {
					@Override
					public void onSuccess(Credentials credentials) {
						try{
							// decode the payload part of the id token (base64url)
							String[] split = credentials.getIdToken().split("\\.");
							// Mapping - to + and _ to / turns the base64url alphabet into the
							// standard one that Base64.DEFAULT accepts.
							byte[] appMetadata = Base64.decode(split[1].replaceAll("-", "+").replaceAll("_", "/"), Base64.DEFAULT);

							final String decodedString = new String(appMetadata, "UTF-8");
							// Gson turns nested JSON objects into maps and arrays into lists,
							// which the casts below rely on.
							Map map = new Gson().fromJson(decodedString, Map.class);
							
							boolean ok = false;
							
							// Any key ending in app_metadata matches, so a prefixed claim name
							// works too; only the first match is used because of the break.
							for (Object obj : map.entrySet()) {
								Map.Entry pair = (Map.Entry) obj;
								if (!((String) pair.getKey()).endsWith("app_metadata"))
									continue;

								ArrayList<String> auth0GroupIds = new ArrayList<String>();
								Map map2 = (Map) pair.getValue();

								// Without subscriptions ok stays false, so the plain call is sent
								// below while group ids are still set to an empty list.
								if (map2.containsKey("subscriptions")) {
									ArrayList<Map<String, String>> subscriptions = (ArrayList) map2.get("subscriptions");
									for (Map<String, String> subscription : subscriptions) {

										if (subscription.containsKey("gid")) {
											String gid = subscription.get("gid");
											auth0GroupIds.add(gid);
										}
									}

									// The whole app_metadata map goes to the server with the
									// registration.
									AuthentificateUUIDApiCall call = new AuthentificateUUIDApiCall(appToken, uuid, resolution, language, os, map2);
									call.setListener(new GenericRegisterUUIDListener());
									call.setAuthentificateUUIDApiCallListener(new RegisterUUIDListener());
									call.executeOnThreadPool();
									ok = true;
								}
								
								Util.setAuth0GroupIds(auth0GroupIds);
								break;
							}
							
							// Covers tokens with no app_metadata claim or no subscriptions.
							if(ok == false){
								AuthentificateUUIDApiCall call = new AuthentificateUUIDApiCall(appToken, uuid, resolution, language, os);
								call.setListener(new GenericRegisterUUIDListener());
								call.setAuthentificateUUIDApiCallListener(new RegisterUUIDListener());
								call.executeOnThreadPool();
							}
						} catch (UnsupportedEncodingException e) {
							Log.d("auth0", e.toString());
							// Same fallback as onFailure: stored credentials and group ids are
							// cleared and the call is sent without metadata.
							manager.clearCredentials();
							Util.setAuth0GroupIds(null);
							AuthentificateUUIDApiCall call = new AuthentificateUUIDApiCall(appToken, uuid, resolution, language, os);
							call.setListener(new GenericRegisterUUIDListener());
							call.setAuthentificateUUIDApiCallListener(new RegisterUUIDListener());
							call.executeOnThreadPool();
						}
					}

					@Override
					public void onFailure(CredentialsManagerException error) {
						manager.clearCredentials();
						Util.setAuth0GroupIds(null);
						AuthentificateUUIDApiCall call = new AuthentificateUUIDApiCall(appToken, uuid, resolution, language, os);
						call.setListener(new GenericRegisterUUIDListener());
						call.setAuthentificateUUIDApiCallListener(new RegisterUUIDListener());
						call.executeOnThreadPool();
					}
				});

				// Prevents a second send; the call now comes from the callback.
				send = false;
			}
		}

		if(send) {
			AuthentificateUUIDApiCall call = new AuthentificateUUIDApiCall(appToken, uuid, resolution, language, os);
			call.setListener(new GenericRegisterUUIDListener());
			call.setAuthentificateUUIDApiCallListener(new RegisterUUIDListener());
			call.executeOnThreadPool();
		}

	}
	
	/**
	 * Forwards only aborts, with willRetry becoming retryPossible; finished and resend events need
	 * no action here.
	 */
	private class GenericRegisterUUIDListener implements AbstractGenericAPICall.GenericApiCallListener<AuthentificateUUIDApiCall.UUIDResponse>{

		@Override
		public void onCallAborted(String urlString, boolean willRetry, int httpStatusCode, String errorMessage) {
			// auth failed - inform listener
			if (mListener != null) {
				mListener.onAborted(willRetry, errorMessage);
			}
		}

		@Override
		public void onCallFinished(String urlString, UUIDResponse response, int httpStatusCode) {
			// this must not be triggered at authentification and thus it is not implemented
		}

		@Override
		public void onCallNeedsToBeSentAgain(String urlString) {
			// do nothing - will just be send again
		}

	}

	private class RegisterUUIDListener implements AuthentificateUUIDApiCall.AuthentificateUUIDApiCallListener {

		@Override
		public void onSuccess(String urlString, UUIDResponse response, int httpStatusCode) {
			String uuidServer = response.getKey();
			// Removing the key on an empty answer keeps a key from an earlier registration from
			// surviving.
			if (uuidServer != null && !"".equals(uuidServer)) {
				mPreferences.edit().putString(APP_ID_KEY, uuidServer).commit();
			} else {
				mPreferences.edit().remove(APP_ID_KEY).commit();
			}
			
			if (response.getAppSettings() != null) {
				AppConfig.getInstance(mContext).setAppSettings(response.getAppSettings());
			}
			
			if (mListener != null) {
				mListener.onAuthentified(uuidServer);
			}
		}

		@Override
		public void onSuccessWithExpirationWarning(String urlString, UUIDResponse response, int httpStatusCode) {
			// Expects a date like "yyyy-MM-dd"; a parse failure reports onAborted(false, ...) yet
			// the key is still stored and onAuthentified still fires, so the listener can get
			// both.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date warningDate = dateFormat.parse(response.getWarning_date());

				if (mListener != null) {
					mListener.onAppTokenWarning(warningDate, response.getWarning_link(), response.getMessage());
				}
			} catch (ParseException e) {
				e.printStackTrace();
				if (mListener != null) {
					mListener.onAborted(false, "AppID Warning: Expiration date could not be parsed");
				}
			}

			String uuidServer = response.getKey();
			if (uuidServer != null && !"".equals(uuidServer)) {
				mPreferences.edit().putString(APP_ID_KEY, uuidServer).commit();
			} else {
				mPreferences.edit().remove(APP_ID_KEY).commit();
			}

			if (response.getAppSettings() != null) {
				AppConfig.getInstance(mContext).setAppSettings(response.getAppSettings());
			}

			if (mListener != null) {
				mListener.onAuthentified(uuidServer);
			}
		}

		@Override
		public void onNotValidated(String urlString, UUIDResponse response, int httpStatusCode) {
			// This, onAppTokenInvalid and onError all log and abort without retry, leaving the
			// stored key untouched.
			String error = response.getError();
			Log.e(LOG_TAG, "Error: " + error);
			if (mListener != null) {
				mListener.onAborted(false, error);
			}
		}

		@Override
		public void onAppTokenInvalid(String urlString, UUIDResponse response, int httpStatusCode) {
			String error = response.getError();
			Log.e(LOG_TAG, "Error: "+error);
			if (mListener != null) {
				mListener.onAborted(false, error);
			}
		}

		@Override
		public void onAppTokenExpired(String urlString, UUIDResponse response, int httpStatusCode) {
			// Only the listener is told; unlike the warning case, no key is stored and
			// onAuthentified is not called.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date expireDate = dateFormat.parse(response.getExpire_date());
				
				if (mListener != null) {
					mListener.onAppTokenExpired(expireDate, response.getExpired_link(), response.getMessage());
				}
			} catch (ParseException e) {
				e.printStackTrace();
				if (mListener != null) {
					mListener.onAborted(false, "AppToken Expired: Expiration date could not be parsed");
				}
			}
		}

		@Override
		public void onError(String urlString, UUIDResponse response, int httpStatusCode) {
			String error = response.getError();
			Log.e(LOG_TAG, "Error: "+error);
			if (mListener != null) {
				mListener.onAborted(false, error);
			}
		}
	}
	
	
	/**
	 * Receives the outcome of one authentificate run; onAborted's reason is the server error text
	 * or a fixed message.
	 */
	public interface AuthentificatorListener {
		public void onAuthentified(String uuidServer);
		public void onAppTokenWarning(Date expiryDate, String expireInfoUrl, String message);
		public void onAppTokenExpired(Date expireDate, String expireInfoUrl, String message);
		public void onAborted(boolean retryPossible, String reason);
	}
}
