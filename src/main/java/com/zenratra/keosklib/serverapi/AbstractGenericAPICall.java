/*
 * Runs one HTTPS request on a background worker and passes the response text and status code to a
 * subclass. A caller sets the URL, the body format, the fallback method and the entries of the
 * parameter map, then starts the task. doInBackground asks shouldDownloadData whether to go ahead,
 * opens the connection, lets one of three body helpers pick the method and write the body, then
 * reads the reply line by line while watching for cancellation. onPostExecute passes the text and
 * mStatusCode to onResponseReceived, and onCancelled reports an abort to the listener, the only
 * listener callback this class itself calls.
 */
package com.zenratra.keosklib.serverapi;

import android.content.Context;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * The String result type is the value doInBackground returns and onPostExecute receives.
 */
public abstract class AbstractGenericAPICall<ResponseObject> extends AsyncTaskThreadPool<Void, Void, String> {

    private static final String LOG_TAG = AbstractGenericAPICall.class.getSimpleName();

    /**
     * Passed to onCallAborted on cancellation, because no response code has been read at that
     * point.
     */
    public static final int NO_STATUS_CODE = -1;

    private final Context mContext;

    private String mUrlString;

    /**
     * Shared by all three body helpers; for JSON bodies it holds the whole body as one value under
     * the key "JSON", the enum constant's name.
     */
    private final HashMap<String, String> mPutParameters;

    /**
     * Keeps the int default 0 when the call is denied or fails before a response code arrives, so
     * subclasses see 0 rather than NO_STATUS_CODE in those cases.
     */
    protected int mStatusCode;

    private GenericApiCallListener<ResponseObject> mGenericListener;

    private PutParamDataType mPutParamDataType = PutParamDataType.XWwwFormUrlencoded;

    /**
     * Used only when the parameter map is empty; with parameters the helpers force PUT or POST
     * instead.
     */
    private String mRequestMethod = "GET";

    /**
     * Checked first on the background thread; returning false skips the connection, so
     * onResponseReceived later gets an empty string.
     */
    protected abstract boolean shouldDownloadData();

    /**
     * Gets an empty string both when the call was denied and when it failed with an IOException.
     */
    protected abstract void onResponseReceived(String responseString, int statusCode);

    public AbstractGenericAPICall(Context context) {
        mContext = context;
        mPutParameters = new HashMap<>();
    }

    protected Context getContext() {
        return mContext;
    }

    public String getUrlString() {
        return mUrlString;
    }

    public void setUrlString(String requestURL) {
        mUrlString = requestURL;
    }

    public void setPutParamDataType(PutParamDataType putParamDataType) {
        mPutParamDataType = putParamDataType;
    }

    public void setRequestMethod(String requestMethod) {
        mRequestMethod = requestMethod;
    }

    protected HashMap<String, String> getPutParameters() {
        return mPutParameters;
    }

    public void setListener(GenericApiCallListener<ResponseObject> listener) {
        mGenericListener = listener;
    }

    public GenericApiCallListener<ResponseObject> getGenericListener() {
        return mGenericListener;
    }

    @Override
    protected String doInBackground(Void... items) {
        String result = "";

        Log.i(LOG_TAG, "starting api call for: " + mUrlString);

        if (!shouldDownloadData()) {
            Log.i(LOG_TAG, "api call denied by subclass for: " + mUrlString);
            return "";
        }

        HttpsURLConnection connection = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;

        try {

            URL requestUrl = new URL(mUrlString);
            connection = (HttpsURLConnection) requestUrl.openConnection();
            connection.setInstanceFollowRedirects(true);

            // Method, output flag and body must be set before getResponseCode opens the exchange,
            // so this runs first; every enum constant has a case.
            switch (mPutParamDataType) {

                case JSON:
                    addJsonPutParams(connection);
                    break;

                case XWwwFormUrlencoded:
                    addPutParams(connection);
                    break;

                case POST:
                    addPostParams(connection);
            }

            // close connection if api call has been cancelled
            if (isCancelled()) {

                Log.i(LOG_TAG, "api call cancelled for: " + mUrlString);
                connection.disconnect();
                return null;

            } else {

                // Blocks until the server answers; status values from here on decide which stream
                // is read.
                mStatusCode = connection.getResponseCode();

                Log.i(LOG_TAG, "api call response code received for: " + mUrlString + "; response code: " + mStatusCode);

                // Status codes of 400 and above carry their body on the error stream, so the error
                // text is still read and handed to the subclass instead of failing with an
                // exception; an error without a body has no error stream and reads as empty.
                if (mStatusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                    inputStream = connection.getInputStream();

                } else {
                    inputStream = connection.getErrorStream();
                    if (inputStream == null) {
                        inputStream = new ByteArrayInputStream(new byte[0]);
                    }
                }

                // Each line gets "\n" appended, so line endings are normalised and a trailing
                // newline is always added: a body of "a\r\nb" becomes "a\nb\n".
                StringBuffer buffer = new StringBuffer();
                // No charset is given, so the platform default decodes the bytes.
                inputStreamReader = new InputStreamReader(inputStream);
                reader = new BufferedReader(inputStreamReader);

                String inputLine;

                while ((inputLine = reader.readLine()) != null) {

                    // close connection if api call has been cancelled
                    if (!isCancelled()) {
                        buffer.append(inputLine + "\n");
                    } else {
                        Log.i(LOG_TAG, "api call cancelled for: " + mUrlString);
                        inputStream.close();
                        inputStreamReader.close();
                        reader.close();
                        // The finally block still runs after this return and disconnects the
                        // connection.
                        return null;
                    }

                }

                result = buffer.toString();

                Log.i(LOG_TAG, "api call response received for: " + mUrlString + "; response: " + result);

                // close connection if api call has been cancelled
                if (isCancelled()) {
                    Log.i(LOG_TAG, "api call cancelled for: " + mUrlString);
                    inputStream.close();
                    inputStreamReader.close();
                    reader.close();
                    return null;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            Log.i(LOG_TAG, "api call failed for:" + mUrlString + "; error: " + e.getLocalizedMessage());

        } finally {

            if (connection != null) {
                connection.disconnect();
            }

            if (inputStream != null) {

                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i(LOG_TAG, "api call failed for :" + mUrlString + "; error: " + e.getLocalizedMessage());
                }
            }

            if (inputStreamReader != null) {

                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i(LOG_TAG, "api call failed for :" + mUrlString + "; error: " + e.getLocalizedMessage());
                }
            }

            if (reader != null) {

                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i(LOG_TAG, "api call failed for :" + mUrlString + "; error: " + e.getLocalizedMessage());
                }
            }
        }

        Log.i(LOG_TAG, "api call finished for :" + mUrlString);

        return result;
    }

    @Override
    protected void onPostExecute(String result) {

        // mStatusCode was written on the background thread; it reaches the subclass together with
        // the text.
        onResponseReceived(result, mStatusCode);

        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {

        if (mGenericListener != null) {
            // doCancel is true, the status is NO_STATUS_CODE and the error string is null, since
            // no reply was read.
            mGenericListener.onCallAborted(mUrlString, true, NO_STATUS_CODE, null);
        }

        super.onCancelled();
    }

    /**
     * Form-encodes the map as key=value pairs joined by "&", sends it with PUT, and falls back to
     * mRequestMethod without a body when the map is empty.
     */
    private void addPutParams(HttpsURLConnection connection) {

        OutputStream os = null;

        try {
            if (mPutParameters.size() > 0) {

                Log.i(LOG_TAG, "put params:");

                // Counting entries against the size keeps a trailing "&" off: {a=1, b=2} gives
                // "a=1&b=2", in HashMap iteration order rather than insertion order.
                int counter = 0;
                int size = mPutParameters.size();
                StringBuffer parameters = new StringBuffer();

                for (Map.Entry<String, String> entry : mPutParameters.entrySet()) {

                    counter++;

                    // Keys and values go in as they are, with no percent-encoding applied.
                    parameters.append(String.format(Locale.US, "%s=%s", entry.getKey(), entry.getValue()));

                    if (counter < size) {
                        parameters.append("&");
                    }

                    Log.i(LOG_TAG, String.format(Locale.US, "    %s = %s", entry.getKey(), entry.getValue()));
                }

                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                os = connection.getOutputStream();
                os.write(parameters.toString().getBytes("UTF-8"));

            } else {
                connection.setRequestMethod(mRequestMethod);
            }

        } catch (ProtocolException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {

            try {

                if (os != null) {
                    os.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same body building as addPutParams, but the request is sent with POST.
     */
    private void addPostParams(HttpsURLConnection connection) {

        OutputStream os = null;

        try {
            if (mPutParameters.size() > 0) {

                Log.i(LOG_TAG, "post params:");

                int counter = 0;
                int size = mPutParameters.size();
                StringBuffer parameters = new StringBuffer();

                for (Map.Entry<String, String> entry : mPutParameters.entrySet()) {

                    counter++;

                    parameters.append(String.format(Locale.US, "%s=%s", entry.getKey(), entry.getValue()));

                    if (counter < size) {
                        parameters.append("&");
                    }

                    Log.i(LOG_TAG, String.format(Locale.US, "    %s = %s", entry.getKey(), entry.getValue()));
                }

                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                os = connection.getOutputStream();
                os.write(parameters.toString().getBytes("UTF-8"));

            } else {
                connection.setRequestMethod(mRequestMethod);
            }

        } catch (ProtocolException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {

            try {

                if (os != null) {
                    os.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the string stored under the key "JSON" as the whole PUT body; any other map entries
     * are ignored.
     */
    private void addJsonPutParams(HttpsURLConnection connection) {

        OutputStream os = null;

        try {
            if (mPutParameters.size() > 0) {

                Log.i(LOG_TAG, "put params:");

                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                os = connection.getOutputStream();

                // toString on the enum yields its constant name, which is the key callers must
                // use.
                os.write(mPutParameters.get(mPutParamDataType.toString()).getBytes("UTF-8"));

            } else {
                connection.setRequestMethod(mRequestMethod);
            }

        } catch (ProtocolException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {

            try {

                if (os != null) {
                    os.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * XWwwFormUrlencoded and POST both send form-encoded bodies, with PUT and POST respectively;
     * JSON sends a raw JSON PUT body.
     */
    public enum PutParamDataType {
        XWwwFormUrlencoded, JSON,
        POST
    }

    public interface GenericApiCallListener<ResponseObject> {

        void onCallFinished(String url, ResponseObject responseObject, int statusCode);

        /**
         * doCancel and errorString let callers tell a cancellation from an error; here the error
         * string is always null.
         */
        void onCallAborted(String url, boolean doCancel, int statusCode, String errorString);

        void onCallNeedsToBeSentAgain(String url);
    }
}
