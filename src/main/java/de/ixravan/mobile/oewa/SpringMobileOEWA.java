/*
 * Sends usage tracking hits to a per-site host under oewabox.at by building a URL from a parameter
 * map and issuing one HTTP GET. The constructor reads the device ID (only with READ_PHONE_STATE
 * granted), the Android ID and the app version. commit then adds the application name, hashes of
 * both IDs, the library version and the custom fields to the caller's map, serializes it with req,
 * transmission and encode, and passes the URL to sendRequest. Each GET uses a fresh HTTP client,
 * but all clients share one cookie store held in mCookie. Request failures are swallowed and only
 * logged when debug is on.
 */
package de.ixravan.mobile.oewa;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Stack;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class SpringMobileOEWA {
	private static final String DOMAIN = "oewabox.at";

	public static final String APP_STARTED = "spring.STARTED";
	public static final String APP_FOREGROUND = "spring.FOREGROUND";
	public static final String APP_BACKGROUND = "spring.BACKGROUND";
	public static final String APP_CLOSED = "spring.CLOSED";

	public static final String VAR_VERSION = "v";
	public static final String VAR_ACTION = "ac";

	/**
	 * Map keys that commit fills itself, replacing any value the caller stored under the same key.
	 */
	private static final String VAR_DEVICE_ID = "did";
	private static final String VAR_ANDROID_ID = "aid";
	private static final String VAR_APPLICATION = "app";

	public static final String EMPTY = "";

	private static final String version = "A 1.1.0";

	/**
	 * Cookie store shared by every client from getClient; null until the first client is created,
	 * whose own store then becomes the shared one.
	 */
	private CookieStore mCookie = null;
	/**
	 * Held in milliseconds while getTimeout and setTimeout work in seconds, e.g. setTimeout(15)
	 * stores 15000.
	 */
	private int connectionTimeout = 10000; // 10 seconde
	private String site;
	/**
	 * When false, commit returns at once and nothing is sent.
	 */
	private boolean tracking = true;
	private boolean debug = false;

	/**
	 * Both stay empty strings when the package lookup fails.
	 */
	private String versionCode = "";
	private String versionName = "";

	private String deviceId;
	private String androidId;
	private String application;

	public SpringMobileOEWA(String site, String application, Context context) {
		if (site == null || site.length() == 0)
			throw new IllegalArgumentException("site is null or empty");
		if (application == null || application.length() == 0)
			throw new IllegalArgumentException(
					"application is null or empty");

		this.site = site;
		this.application = application;

		// da auslesen benötigt READ_PHONE_STATE erlaubnis nur machen, wenn packageManager einverstanden ist
		if (context != null) {
			// getDeviceId needs READ_PHONE_STATE, so it is only called when this process holds it;
			// otherwise deviceId falls back to EMPTY below.
			int pm = context.checkPermission("android.permission.READ_PHONE_STATE", android.os.Process.myPid(), android.os.Process.myUid());
			if( pm == PackageManager.PERMISSION_GRANTED ) {
				TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
				String deviceId = telephonyManager.getDeviceId();
				if (deviceId != null) {
					this.deviceId = deviceId;
				}
			}
			// deviceId ends up EMPTY both without the permission and when the phone reports none;
			// encrypt passes an empty string through, so did is then sent empty.
			if(this.deviceId == null) {
				this.deviceId = EMPTY;
			}
			String androidId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			if( androidId != null) {
				this.androidId = androidId;
			} else {
				this.androidId = EMPTY;
			}

		}

		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0);
			
			// The int version code becomes text by concatenation, e.g. 42 gives "42", and is later
			// sent as av.
			this.versionCode = packageInfo.versionCode + "";
			this.versionName = packageInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/** Creates an HTTP client with the given timeout, sharing the cookie store between clients */
	public DefaultHttpClient getClient(int timeout) {
	
		// Create and initialize HTTP parameters
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");
		params.setBooleanParameter("http.protocol.expect-continue", false);

		// connect and socket timeout
		HttpConnectionParams.setSoTimeout(params, timeout);
		// One value serves as both the socket read timeout and the connect timeout, in
		// milliseconds.
		HttpConnectionParams.setConnectionTimeout(params, timeout);

		// Create and initialize scheme registry
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
 
		// Create an HttpClient with the ThreadSafeClientConnManager.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		DefaultHttpClient client = new DefaultHttpClient(cm, params);

		// The first client's store becomes the shared one and later clients are handed it, so
		// cookies the server sets travel with later hits.
		if (mCookie == null) {
			mCookie = client.getCookieStore();
		} else {
			client.setCookieStore(mCookie);
		}
		return client;
	}

	public int getTimeout() {
		// Integer division drops part seconds, e.g. 10500 ms reads back as 10.
		return connectionTimeout / 1000;
	}

	public void setTimeout(int timeout) {
		this.connectionTimeout = timeout * 1000;
	}

	private String getApplication() {
		return this.application;
	}

	private String getDeviceId() {
		return this.deviceId;
	}

	private String getAndroidId() {
		return this.androidId;
	}


	private void sendRequest(String url) throws Exception {
		// commit passes the URL without a scheme; hits always go over plain http.
		url = "http://" + url;

		if (debug) {
			Log.i("SPRING", "spring (" + version +")> "
					+ "sendRequest: " + url);
		}

		// A new client per request, reusing only the cookie store.
		DefaultHttpClient client = getClient(connectionTimeout);

		final HttpGet get = new HttpGet(url);

		try {
			HttpResponse response = client.execute(get);

			if (debug) {
				Log.i("SPRING", "spring (" + version +")> "
						+ "sendRequest: Status: " + String.valueOf(response.getStatusLine().getStatusCode()));
			}


		} catch (SocketTimeoutException e) {
			// Only timeouts are caught here; other exceptions reach commit, which catches them.
			if (debug) {
				Log.i("SPRING", "spring (" + version +")> "
						+ "sendRequest: Status: " + e.getMessage());
			}
		} finally {
			// the client is built for this request only; this releases its connection
			client.getConnectionManager().shutdown();
		}
	}



	/**
	 * Hashes the bytes with MD5, reads the digest as a signed BigInteger, takes its absolute
	 * value, prints it in hex and keeps the first 16 characters. An empty ID returns empty without
	 * hashing. getBytes uses the platform default charset.
	 */
	private final String encrypt(String str) {
		if (str.length() == 0)
			return str;

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return new BigInteger(md.digest(str.getBytes())).abs().toString(16).substring(0, 16);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	private final String getIdent() {
		return encrypt(getDeviceId());
	}

	private final String getIdentAndroid() {
		return encrypt(getAndroidId());
	}

	/**
	 * URL-encodes text as UTF-8, then rewrites characters that req and transmission use as
	 * delimiters: '+' becomes %20, and ',', ';', '=' and '~' become their percent escapes. E.g. "a
	 * b,c" is "a+b%2Cc" after URLEncoder and "a%20b%2Cc" after the loop.
	 */
	private String encode(final String text) {
		StringBuffer temp = new StringBuffer();

		try {
			char c;
			String tmp2 = URLEncoder.encode(text, "UTF-8");
			String tmpstr2;

			for (int x = 0; x < tmp2.length(); x++) {
				c = tmp2.charAt(x);
				tmpstr2 = null;

				switch (c) {
					case '+':
						// URLEncoder writes a space as '+', which req uses as separator
						tmpstr2 = "%20";
						break;

					case ',':
						tmpstr2 = "%2C";
						break;

					case ';':
						tmpstr2 = "%3B";
						break;

					case '=':
						tmpstr2 = "%3D";
						break;

					case '~':
						tmpstr2 = "%7E";
						break;
				}

				if (tmpstr2 != null) {
					temp.append(tmpstr2);
				} else {
					temp.append(c);
				}
			}
		} catch (UnsupportedEncodingException e) {
			// The loop never ran, so an empty string is returned.
			Log.e("SPRING", "error while encode", e);
		}

		return temp.toString();
	}


	/**
	 * Serializes the map as key=value pairs joined by '+', between a fixed prefix and the ";;;"
	 * suffix; e.g. {app: "x"} gives ",,,;+,app=x;;;". Pairs follow the map's iteration order, and
	 * each value starts with a fresh compression table.
	 */
	private String req(Map<String,Object> params) {

		String par = ",,,;+,";

		Boolean first = true;
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			if (first) {
				first = false;
			} else {
				par += "+";
			}

			par += encode(entry.getKey()) + "=" + transmission(entry.getValue(), null);
		}
		par += ";;;";

		return par;
	}

	/**
	 *
	 * @param params is an object with the request parameters to send to OEWA Box
	 */
	public void addCustomFields(Map<String,Object> params) {
		// These put calls overwrite any av, os or osv the caller already set.
		params.put("av", versionCode);
		params.put("os", "Android");
		params.put("osv", Build.VERSION.RELEASE);
	}

	public void commit(Map<String,Object> params) {
		if (!tracking)
			return;

		// The caller's map is changed in place, so these entries remain in it after commit
		// returns.
		params.put(VAR_APPLICATION, getApplication());
		params.put(VAR_DEVICE_ID, getIdent());
		params.put(VAR_ANDROID_ID, getIdentAndroid());
		params.put(VAR_VERSION, getVersion());
		addCustomFields(params);

		// The site becomes a subdomain of DOMAIN, e.g. site "abc" gives abc.oewabox.at/j0=
		// followed by the parameters.
		String url = site + "." + DOMAIN + "/j0=";
		url += req(params);

		// Appends the current time in milliseconds written in base 36, e.g. 36 becomes "10".
		url += "?lt=" + Long.toString(System.currentTimeMillis(), 36);

		// Exceptions from sendRequest stop here, so a network failure never reaches the caller.
		try {
			sendRequest(url);
		} catch (Exception e) {
			if (debug) {
				Log.e("SPRING",
						"spring (" + version + ")> "
								+ e.getMessage(),
						e);
			}
		}
	}

	/**
	 * Returns "~" plus the index of a part already in the table, else appends it and returns it
	 * unchanged; parts a, b, a give a, b, ~0. The linear scan costs more as distinct parts grow.
	 */
	private String compress(String part, Stack<Object> table) {
		for (int i = 0; i < table.size(); i++) {
			if (table.get(i).equals(part)) {
				return "~" + i;
			}
		}

		table.add(part);

		return part;
	}

	private String transmission(Object data, Stack<Object> table) {
		if (table == null) {
			table = new Stack<Object>();
		}

		if (data instanceof String) {
			// Strings are encoded and then have '+', ',', ';', '=' and '~' escaped, so a value
			// cannot contain a delimiter of the pair or array form.
			return encode((String) data).replace("+", "%2B").replace(",", "%2C").replace(";", "%3B").replace("=", "%3D").replace("~", "%7E");
		}

		if (data instanceof Boolean) {
			return Boolean.toString((Boolean) data);
		}

		if (data == null) {
			return (String) data;
		}

		// Numbers use their toString form, e.g. 1.5f gives "1.5".
		if (data instanceof Integer || data instanceof Float || data instanceof Double || data instanceof Long) {
			return data + "";
		}

		if (data instanceof Object) {
			Stack<Object> ret = new Stack<Object>();

			// An Object array becomes ',' plus its elements joined by '+' plus ';', each
			// serialized recursively with the shared table, so {"a","b","a"} gives ",a+b+~0;".
			// Nested arrays use the same table.
			if (data instanceof Object[]) {
				Object[] arr = (Object[]) data;
				for (Object x : arr) {
					ret.add(compress(transmission(x, table), table));
				}
				return "," + join(ret.toArray(), "+") + ';';
			}
		}

		// Any other type, such as a List or Map, is sent as an empty value.
		return "";
	}

	private static String join(Object[] array, String separator) {
		if (array == null) {
			return null;
		}
		return join(array, separator, 0, array.length);
	}

	/**
	 * Joins elements from startIndex up to but not including endIndex, writing nothing for null
	 * elements.
	 */
	private static String join(Object[] array, String separator, int startIndex, int endIndex) {
		if (array == null) {
			return null;
		}
		if (separator == null) {
			separator = "";
		}

		// endIndex - startIndex > 0: Len = NofStrings *(len(firstString) + len(separator))
		//           (Assuming that all Strings are roughly equally long)
		int bufSize = (endIndex - startIndex);
		if (bufSize <= 0) {
			return "";
		}

		// The buffer size is only an estimate: element count times the first element's length (16
		// if null) plus the separator.
		bufSize *= ((array[startIndex] == null ? 16 : array[startIndex].toString().length()) + separator.length());

		StringBuilder buf = new StringBuilder(bufSize);

		for (int i = startIndex; i < endIndex; i++) {
			if (i > startIndex) {
				buf.append(separator);
			}
			if (array[i] != null) {
				buf.append(array[i]);
			}
		}
		return buf.toString();
	}


	public boolean isTracking() {
		return tracking;
	}

	public void setTracking(boolean tracking) {
		this.tracking = tracking;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
		// Turning debug on logs the raw device and Android IDs, not the hashes that commit sends.
		if (this.debug) {
			Log.i("SPRING", "spring (" + version + ")> "
					+ "deviceId: " + deviceId);
		}
		if (this.debug) {
			Log.i("SPRING", "spring (" + version + ")> "
					+ "androidId: " + androidId);
		}

	}

	public String getVersion() {
		return version;
	}
}
