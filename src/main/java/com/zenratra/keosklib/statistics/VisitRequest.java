/*
 * Sends one visit record to the statistics server as an HTTPS form POST on a background task, and
 * hands the parsed XML reply to an optional listener. Callers set the listener and any of the
 * string fields through the setters before the task runs. doInBackground then runs sendVisit,
 * which builds the body with getPostParameters, writes it, and passes the reply stream to
 * parseXML. parseXML stores the result in mResponseData, and the listener is then called with that
 * field, which stays null if nothing was parsed.
 */
package com.zenratra.keosklib.statistics;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class VisitRequest extends AsyncTaskThreadPool<Void, Void, String> implements XmlModel {

    private final String mTAG = VisitRequest.class.getSimpleName();
    /**
     * Built once, when the instance is constructed, so a later change to the server base does not
     * affect an existing request.
     */
    private final String mVisitRequestUrl = Util.getStatisticsServerUrlBase() + "/1.0/api/track_visit.php";
    private VisitRequestListener mVisitRequestListener;
    /**
     * Simple XML serializer, used only by parseXML to turn the reply into a VisitResponseObject.
     */
    private final Serializer mSerializer = new Persister();

    private String mUid = null;
    private String mMagid = null;
    private String mUrl = null;
    private String mRef = null;
    private String mClient = null;
    private String mClientVersion = null;
    private String mDevice = null;
    private String mOS = null;
    private String mOsVersion = null;
    private String mResolution = null;
    private String mFlash = null;
    private String mJs = null;
    private String mMvm = null;

    /**
     * Holds the parsed reply; parseXML writes it on the worker, and doInBackground reads it right
     * after sendVisit returns.
     */
    VisitResponseObject mResponseData = null;

    /**
     * The callback is invoked from doInBackground itself, so it runs on the thread that executes
     * the request, not in a separate completion step.
     */
    public interface VisitRequestListener {
        void onVisitRequestFinished(VisitResponseObject visitResponseObject);
    }

    public void setVisitRequestListener(VisitRequestListener l) { mVisitRequestListener = l; }
    public void setUid(String aUid) { mUid = aUid; }
    public void setMagid(String aMagid) { mMagid = aMagid; }
    public void setUrl(String aUrl) { mUrl = aUrl; }
    public void setRef(String aRef) { mRef = aRef; }
    public void setClient(String aClient) { mClient = aClient; }
    public void setClientVersion(String aClientVersion) { mClientVersion = aClientVersion; }
    public void setDevice(String aDevice) { mDevice = aDevice; }
    public void setOs(String aOS) { mOS = aOS; }
    public void setOsVersion(String aOsVersion) { mOsVersion = aOsVersion; }
    public void setResolution(String aResolution) { mResolution = aResolution; }
    public void setFlash(String aFlash) { mFlash = aFlash; }
    public void setJs(String aJs) { mJs = aJs; }
    public void setMvm(String aMvm) { mMvm = aMvm; }

    @Override
    protected String doInBackground(Void... params) {

        sendVisit();

        // Notify caller when finished
        final VisitRequestListener listener = mVisitRequestListener;
        // Reading the field once into a local keeps the null check and the call on the same
        // object, even if the setter runs in the meantime.
        if (listener != null) {
            listener.onVisitRequestFinished(mResponseData);
        }

        // The task result is unused; the reply reaches callers only through the listener.
        return null;
    }

    private void parseXML(final InputStream inputStream) {

        try {
            // Passing false makes the read non-strict, so the reply may carry elements or
            // attributes that VisitResponseObject does not map. Any failure is only printed, which
            // leaves mResponseData as it was.
            mResponseData = mSerializer.read(VisitResponseObject.class, inputStream, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the visit; the answer fills mResponseData through parseXML.
     */
    private void sendVisit() {

        DataOutputStream dataOutputStream = null;
        InputStream inputStream = null;
        HttpsURLConnection urlConnection  = null;

        try {

            // Open an HTTPS connection
            URL url = new URL(mVisitRequestUrl);
            urlConnection = (HttpsURLConnection) url.openConnection();
            // Enabling output makes HttpURLConnection send the request as a POST carrying the form
            // body written below.
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // Open an output stream
            dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());

            // Set the request parameters
            final String params = getPostParameters();
            // The body must be written before getInputStream, which completes the request and
            // waits for the reply.
            dataOutputStream.write(params.getBytes("UTF-8"));

            // Get InputStream from connection
            inputStream = urlConnection.getInputStream();
            // An HTTP error status makes getInputStream throw IOException, so in that case
            // parseXML never runs.
            parseXML(inputStream);
        }
        catch(MalformedURLException e) {
            e.printStackTrace();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        finally {
            // Close the input and output streams
            try {
                // Runs after both success and failure and releases the body stream, the reply
                // stream and the connection in that order; a close error is only logged.
                if (dataOutputStream != null) { dataOutputStream.close(); }
                if (inputStream != null) { inputStream.close(); }
                if (urlConnection != null) { urlConnection.disconnect(); }
            }
            catch(IOException e){
                Log.w(mTAG, "Error while trying to close OutputStream");
            }
        }
    }

    /**
     * Joins every non-null field as name=value with '&', in a fixed order; the URL and the
     * referrer are URL-encoded, as they may hold '&' or '='. Example: uid "5" and os "A"
     * give "uid=5&os=A". Returns null when all fields are null.
     */
    private String getPostParameters() throws UnsupportedEncodingException {

        String result = null;
        if (mUid != null) result = "uid=" + mUid;
        if (mMagid != null) {
            if (result != null) result = result + "&magid=" + mMagid;
            else result = "magid=" + mMagid;
        }
        if (mUrl != null) {
            // The key sent is urlString, not url. Example: "a b&c" encodes to "a+b%26c", so its
            // '&' cannot split the body.
            if (result != null) result = result + "&urlString=" + URLEncoder.encode(mUrl, "UTF-8");
            else result = "urlString=" + URLEncoder.encode(mUrl, "UTF-8");
        }
        if (mRef != null) {
            if (result != null) result = result + "&ref=" + URLEncoder.encode(mRef, "UTF-8");
            else result = "ref=" + URLEncoder.encode(mRef, "UTF-8");
        }
        if (mClient != null) {
            // Client and every later value are appended without encoding, so they go out exactly
            // as set.
            if (result != null) result = result + "&client=" + mClient;
            else result = "client=" + mClient;
        }
        if (mClientVersion != null) {
            if (result != null) result = result + "&client_version=" + mClientVersion;
            else result = "client_version=" + mClientVersion;
        }
        if (mDevice != null) {
            if (result != null) result = result + "&device=" + mDevice;
            else result = "device=" + mDevice;
        }
        if (mOS != null) {
            if (result != null) result = result + "&os=" + mOS;
            else result = "os=" + mOS;
        }
        if (mOsVersion != null) {
            if (result != null) result = result + "&os_version=" + mOsVersion;
            else result = "os_version=" + mOsVersion;
        }
        if (mResolution != null) {
            if (result != null) result = result + "&resolution=" + mResolution;
            else result = "resolution=" + mResolution;
        }
        if (mFlash != null) {
            if (result != null) result = result + "&flash=" + mFlash;
            else result = "flash=" + mFlash;
        }
        if (mJs != null) {
            if (result != null) result = result + "&js=" + mJs;
            else result = "js=" + mJs;
        }
        if (mMvm != null) {
            if (result != null) result = result + "&mvm=" + mMvm;
            else result = "mvm=" + mMvm;
        }
        return result;
    }
}
