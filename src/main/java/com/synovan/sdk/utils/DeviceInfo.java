/*
 * Static helpers that return the wall-clock time in milliseconds and the shared device JSON with
 * the app's package name added, which ReportSender posts as clientInfo.
 */
package com.synovan.sdk.utils;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import com.synovan.sdk.config.ClientInfo;

public class DeviceInfo {

	public static long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * The client info plus the app's package name.
	 */
	public static JSONObject getDeviceInfo(Context context) {
		JSONObject json = ClientInfo.getInstance().toJson();
		try {
			json.put("packageName", context.getPackageName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
