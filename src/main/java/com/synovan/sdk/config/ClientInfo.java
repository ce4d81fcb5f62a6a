/*
 * Gives one shared ClientInfo whose toJson builds a new object with the device model and OS
 * release on each call, so a caller such as DeviceInfo can add keys without changing anyone else's
 * copy.
 */
package com.synovan.sdk.config;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device that the events come from, as sent to the mediation server.
 */
public class ClientInfo {
	private static ClientInfo instance;

	public static synchronized ClientInfo getInstance() {
		if (instance == null) {
			instance = new ClientInfo();
		}
		return instance;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("model", Build.MODEL);
			json.put("osVersion", Build.VERSION.RELEASE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
