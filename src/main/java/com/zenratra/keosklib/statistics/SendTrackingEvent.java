/*
 * Posts one statistics tracking event as a URL-encoded form to a fixed HTTPS endpoint on a
 * background task, then notifies an optional listener. doInBackground unpacks three positional
 * arguments and passes them to sendTrackingEvent, which builds the body, writes it, reads the
 * response when its status is below 400, and then closes the reader, stream and connection. Set
 * the listener before the task runs so that it gets called.
 */
package com.zenratra.keosklib.statistics;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class SendTrackingEvent extends AsyncTaskThreadPool<Object, Void, String> implements XmlModel {

	private final String mTAG = SendTrackingEvent.class.getSimpleName();

	private final String mEventLink;
	
	private SendTrackingEventListener mListener;

	
	public SendTrackingEvent() {
		super();
		// The endpoint is read once here, so each instance keeps the base URL it was built with.
		mEventLink = Util.getStatisticsServerUrlBase()
				+  "/1.0/api/track_event.php";
	}
	
	public interface SendTrackingEventListener {
		public void onSendTrackingEventFinished();
	}
	
	public void setSendTrackingEventListener(SendTrackingEventListener listener) {
		this.mListener = listener;
	}

	@Override
	protected String doInBackground(Object... params) {
		// Params must be, in order, a String session id, a StatisticsEventType and a String or
		// null content.
		String sid = (String) params[0];
		Statistics.StatisticsEventType type = (Statistics.StatisticsEventType) params[1];
		String content = (String) params[2];
		
		sendTrackingEvent(sid, type, content);
		
		// Called on the background thread after every attempt, because sendTrackingEvent catches
		// its own IO errors.
		if(this.mListener != null) {
			this.mListener.onSendTrackingEventFinished();
		}
		
		return null;		
	}

	private void sendTrackingEvent(String sid, Statistics.StatisticsEventType type, String content) {
		String params, line;
		URL url;
		HttpsURLConnection urlConnection = null;
		DataOutputStream outputStream = null;
		BufferedReader reader = null;
		        			        
		try {
			// add parameters
			params = "sid=" + sid
					+ "&type=" + type.getTypeCode()
					;
			// Only content is URL-encoded. A null content still sends an empty field, as in
			// "sid=abc&type=<code>&content=".
			if(content != null) {
				params += "&content=" + URLEncoder.encode(content, "UTF-8");
			} else {
				params = "sid=" + sid
				+ "&type=" + type.getTypeCode()
				+ "&content="
				;
			}

			//send data
			url = new URL(this.mEventLink);
			// The cast needs an https base URL. A plain http URL would throw ClassCastException,
			// which is not caught here.
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			outputStream = new DataOutputStream(urlConnection.getOutputStream());
					
			//write parameters to the output stream
			outputStream.write(params.getBytes("UTF-8"));

			//get result
			if(urlConnection.getResponseCode() < 400) {
				reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				StringBuilder stringBuilder = new StringBuilder();
	
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line).append("\n");
				}
			}
			
		}  catch (MalformedURLException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			// Closing happens in order: reader, stream, connection. A close error is only logged
			// as a warning.
			try {
				if(reader != null) reader.close();
				if(outputStream != null) outputStream.close();
				if(urlConnection != null) urlConnection.disconnect();
			} catch(IOException e) {
				Log.w(this.mTAG, "Error while trying to close OutputStream");
			}
		}
	}
    
}
