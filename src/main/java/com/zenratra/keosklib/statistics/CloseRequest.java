/*
 * Reports the end of a statistics session in the background. Run with the session id as the first
 * parameter, it posts that id to the track-close endpoint and ignores the reply; a null id sends
 * nothing.
 */
package com.zenratra.keosklib.statistics;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.util.Util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class CloseRequest extends AsyncTaskThreadPool<String,Void,Void>{

    /**
     * Built once per instance from the statistics server base URL.
     */
    private final String mCloseRequestUrl= Util.getStatisticsServerUrlBase()+"/1.0/api/track_close.php";

    public CloseRequest(){
    }

    @Override
    protected Void doInBackground(String... params) {
        // Only the first parameter is read; a null id skips the request.
        if(params[0]!=null) {
            String sessionId = params[0];
            closeSession(sessionId);
        }
        return null;
    }

    private void closeSession(String data){
        HttpsURLConnection httpCon =null;
        DataOutputStream output= null;

        try {
            URL url = new URL(mCloseRequestUrl);
            httpCon= (HttpsURLConnection) url.openConnection();
            httpCon.setDoOutput(true);
            httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            output = new DataOutputStream(	httpCon.getOutputStream());
            // Form body with one field, s, holding the URL-encoded session id. Asking for the
            // response code sends it; the answer itself is not read, and failures are only logged.
            output.write(("s="+ URLEncoder.encode(data, "UTF-8")).getBytes());
            output.close();
            httpCon.getResponseCode();
        }catch(MalformedURLException e){
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            // Runs on success and on failure, releasing the stream and the connection; an error
            // while closing is only logged.
            try {
                if(output!=null)
                    output.close();
                if(httpCon!=null)
                    httpCon.disconnect();
            }catch(IOException closeEx){
                closeEx.printStackTrace();
            }
        }
    }
}
