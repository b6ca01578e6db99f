/*
 * Requests a project number from the server and parses the body with Gson into a
 * ProjectNumberResponse for the generic listener's onCallFinished. An empty body or a parse
 * failure yields a null response with the same status code.
 */
package com.zenratra.keosklib.serverapi.messaging;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Util;

import org.json.JSONException;

public class ProjectNumberApiCall extends AbstractGenericAPICall<ProjectNumberApiCall.ProjectNumberResponse>{

	
	public ProjectNumberApiCall(Context context) {
		super(context);
		setUrlString(Util.getServerUrlBase()+"/clientapi/v1/google/project_number");
	}

	@Override
	protected void onResponseReceived(String responseStr, int httpStatusCode) {
		// The listener is called in every case; a null response means an empty body or a failed
		// parse.
		if(responseStr != null && !responseStr.equals("")) {
			
			ProjectNumberResponse response = null;
			
			try {
				response = parseJSON(responseStr);
			} catch (JSONException | JsonParseException e) {
				e.printStackTrace();
			}
			
			// inform listener about response
			if(getGenericListener() != null) {
				getGenericListener().onCallFinished(getUrlString(), response, httpStatusCode);
			}
			return;
		}
		
		// if response str is empty..
		if(getGenericListener() != null) {
			getGenericListener().onCallFinished(getUrlString(), null, httpStatusCode);
		}
	}
	

	/**
	 * Turn the JSON response into a ProjectNumberResponse.
	 * 
	 * @param jsonStr the JSON-String
	 * 
	 * @throws JSONException
	 * @return the parsed response
	 */
	public ProjectNumberResponse  parseJSON(String jsonStr) throws JSONException {

		Gson gson = new Gson();

		return gson.fromJson(jsonStr, ProjectNumberResponse.class);
	}
	
	
		@Override
		protected boolean shouldDownloadData() {
			return true;
		}

	/**
	 * Gson fills project_number from the JSON key of the same name.
	 */
	public static class ProjectNumberResponse {
		private String project_number;

		public String getProjectNumber() {
			return this.project_number;
		}

		public void setProjectNumber(String project_number) {
			this.project_number = project_number;
		}

	}
}
