/*
 * run posts the crash report saved by ExceptionHandler together with the device info. postJson is
 * the shared POST that EventSendTask also uses, and both treat only status 200 as delivered. run
 * performs blocking file and network I/O on the caller's thread.
 */
package com.synovan.sdk.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

import com.synovan.sdk.errors.ExceptionHandler;

/**
 * Sends the saved crash report, if any, to the mediation server; the report is deleted once the
 * server has it.
 */
public class ReportSender implements Runnable {
	private static final String TAG = "ReportSender";
	private static final String reportUrl = "http://delivery.adnetwork.example/mediation/";

	private Context context;

	public ReportSender(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		File report = ExceptionHandler.getReportFile();
		// Without a saved report, no JSON is built and no connection is opened.
		if (!report.exists()) {
			return;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("clientInfo", DeviceInfo.getDeviceInfo(context));
			json.put("crashReport", new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));
			if (postJson(reportUrl, json) == 200) {
				// On any other status, including -1, the file stays in place and the next run
				// sends it again.
				report.delete();
			}
		} catch (IOException | JSONException e) {
			Log.w(TAG, "crash report not sent", e);
		}
	}

	/**
	 * Posts one JSON object and returns the HTTP status, or -1 when no answer came.
	 */
	public static int postJson(String url, JSONObject json) {
		HttpURLConnection connection = null;
		try {
			// A malformed URL throws MalformedURLException, which is an IOException, so it also
			// ends in -1 instead of reaching the caller.
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			// An error status such as 500 is returned rather than thrown, so callers must compare
			// the result with 200 themselves.
			return connection.getResponseCode();
		} catch (IOException e) {
			Log.w(TAG, "post to " + url + " failed", e);
			return -1;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
