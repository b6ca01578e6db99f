package com.zenratra.keosklib.statistics;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.util.Util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 *
 * This class is responsible for updating the statistic session on KeoskServer to let it alive.
 *
 */
public class KeepSessionAlive extends AsyncTaskThreadPool<String, Integer, Void> {
    private final String mKeepSessionAliveUrl;

    public KeepSessionAlive() {
        mKeepSessionAliveUrl = Util.getStatisticsServerUrlBase() + "/1.0/api/track_ping.php";
    }

    /**
     * Sends HTTP POST request with the session id to keep the statistic session alive
     */
    private void keepSessionOpen(final String sessionID) {
        URL url = null;
        HttpsURLConnection con = null;
        DataOutputStream out = null;

        try {
            url = new URL(mKeepSessionAliveUrl);
            // The cast requires the statistics base URL to use https; a plain http URL would throw
            // ClassCastException, which neither catch handles.
            con = (HttpsURLConnection) url.openConnection();

            // async http post request without user intervention of notification
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            out = new DataOutputStream(con.getOutputStream());
            // The session id is appended without URL encoding, so it must not contain "&", "=" or
            // other characters reserved in form encoding.
            String content = "sid=" + sessionID;
            // Asking for the response code sends the request; the server's reply is ignored.
            out.write(content.getBytes("UTF-8"));
            con.getResponseCode();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try
            {
                if (con != null) {
                    con.disconnect();
                }

                if (out != null) {
                    out.close();
                }
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        // Only the first parameter is used. Calling with no arguments throws
        // ArrayIndexOutOfBoundsException, and a null first value skips the ping.
        if (params[0] != null)
            keepSessionOpen(params[0]);

        return null;
    }
}
