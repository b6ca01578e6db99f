/*
 * Reads or writes per-group push notification settings at one server endpoint. The one-argument
 * constructor builds a read; the second serializes a list of PushConfigSetting into a JSON array
 * sent as a put parameter. A 200 reply with a body is parsed into a list of PushConfigResponse, a
 * 204 reply is reported with a null result, and any other status reaches no listener.
 */
package com.zenratra.keosklib.serverapi.messaging;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PushConfigApiCall extends AbstractGenericAPICall<List<PushConfigApiCall.PushConfigResponse>>{

	/**
	 * Status codes told apart in onResponseReceived: 200 carries the config, 204 confirms a write.
	 */
	private static final int SUCCESS_GET_CONFIG = 200;
	private static final int SUCCESS_SET_CONFIG = 204; //all good, no content here
	
	public PushConfigApiCall(Context context) {
		super(context);
		setUrlString(Util.getServerUrlBase()+"/clientapi/v1/push/app/config");
	}
	
	public PushConfigApiCall(Context context, List<PushConfigSetting> data) {
		super(context);
		setUrlString(Util.getServerUrlBase()+"/clientapi/v1/push/app/config");
		
		setPutParamDataType(PutParamDataType.JSON);
		
		// Stored under the enum's string form; the value is the whole JSON array text.
		getPutParameters().put(PutParamDataType.JSON.toString(), createJsonString(data));
	}

	@Override
	protected void onResponseReceived(String responseStr, int httpStatusCode) {
		
		// A 200 with an empty body gets no callback, and other codes such as 404 are not reported
		// either.
		if(httpStatusCode == SUCCESS_GET_CONFIG && responseStr != null && !responseStr.equals("")) {
			List<PushConfigResponse> response = null;
			try {
				// On a parse error the listener still receives 200 with a null list.
				response = parseJSON(responseStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(getGenericListener() != null) {
				getGenericListener().onCallFinished(getUrlString(), response, SUCCESS_GET_CONFIG);
			}
		}
		
		if(httpStatusCode == SUCCESS_SET_CONFIG) {
			
			if(getGenericListener() != null) {
				getGenericListener().onCallFinished(getUrlString(), null, SUCCESS_SET_CONFIG);
			}
		}
	}
	
	private String createJsonString(List<PushConfigSetting> data) {
		Gson gson = new Gson();
		// Gson uses field names as keys and drops null fields, so a setting for group "g1" with
		// one true key gives
		// [{"group_external_id":"g1","push_notification_settings":[{"key":"k","value":true}]}].
		JsonArray array =  gson.toJsonTree(data).getAsJsonArray();
		return array.toString();
	}

	public List<PushConfigResponse> parseJSON(String jsonStr) throws JSONException {
		
		Gson gson = new Gson();
		
		// Each array element must be an object, else getJSONObject throws; an empty array gives an
		// empty list.
		JSONArray array = new JSONArray(jsonStr);
		
		List<PushConfigResponse> queueList = new ArrayList<PushConfigResponse>();
		
		for(int i = 0; i<array.length(); i++) {
			queueList.add(gson.fromJson(array.getJSONObject(i).toString(), PushConfigResponse.class));
		}
		return queueList;
	}
	
	@Override
	protected boolean shouldDownloadData() {
		return true;
	}

	/**
	 * Read shape of one group; unlike PushConfigSetting it also carries the group title.
	 */
	public static class PushConfigResponse {
		
		private String group_external_id;
		
		private String group_title;
		
		private List<PushNotificationSettings> push_notification_settings;

		public String getGroupExternalId() {
			return group_external_id;
		}

		public void setGroup_external_id(String group_external_id) {
			this.group_external_id = group_external_id;
		}

		public String getGroupTitle() {
			return group_title;
		}

		public void setGroup_title(String group_title) {
			this.group_title = group_title;
		}

		public List<PushNotificationSettings> getPushNotificationSettings() {
			return push_notification_settings;
		}

		public void setPush_notification_settings(List<PushNotificationSettings> push_notification_settings) {
			this.push_notification_settings = push_notification_settings;
		}
	}
	
	public static class PushConfigSetting {
		
		private String group_external_id;
		
		private List<PushNotificationSettings> push_notification_settings;

		public String getGroupExternalId() {
			return group_external_id;
		}

		public void setGroup_external_id(String group_external_id) {
			this.group_external_id = group_external_id;
		}

		public List<PushNotificationSettings> getPushNotificationSettings() {
			return push_notification_settings;
		}

		public void setPush_notification_settings(List<PushNotificationSettings> push_notification_settings) {
			this.push_notification_settings = push_notification_settings;
		}
		
	}
	
	/**
	 * One switchable option; Gson maps fields by their JSON names, and value defaults to false
	 * when the key is absent.
	 */
	public static class PushNotificationSettings {
		
		private String key;
		
		private boolean value;
		
		private String value_type;
		
		private String key_translation;

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public boolean isValue() {
			return value;
		}

		public void setValue(boolean value) {
			this.value = value;
		}

		public String getValueType() {
			return value_type;
		}

		public void setValueType(String value_type) {
			this.value_type = value_type;
		}

		public String getKeyTranslation() {
			return key_translation;
		}

		public void setKey_translation(String key_translation) {
			this.key_translation = key_translation;
		}
		
	}
}
