/*
 * Holds one event: a type id, provider text, timestamp, session depth and a status. A status of -1
 * means none was given, and 1 or 0 carry a boolean. It supplies the columns EventInsertTask writes
 * and a JSON form.
 */
package com.synovan.sdk.events;

import org.json.JSONException;
import org.json.JSONObject;

class EventRecord {
	private int eventId;
	private String provider;
	private long timestamp;
	private int sessionDepth;
	private int status;

	/**
	 * Every numeric field is -1 and the provider is empty, marking an unset record.
	 */
	public EventRecord() {
		eventId = -1;
		sessionDepth = -1;
		timestamp = -1;
		provider = "";
		status = -1;
	}

	public EventRecord(int id, String provider, long timestamp, int sessionDepth) {
		eventId = id;
		this.provider = provider;
		this.timestamp = timestamp;
		this.sessionDepth = sessionDepth;
		status = -1;
	}
	
	public EventRecord(int id, String provider, long timestamp, int sessionDepth, boolean status) {
		eventId = id;
		this.provider = provider;
		this.timestamp = timestamp;
		this.sessionDepth = sessionDepth;
		this.status = (status ? 1 : 0); 
	}

	public int getEventId() {
		return eventId;
	}

	public int getSessionDepth() {
		return sessionDepth;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getProvider() {
		// A null provider reads as empty, so stored rows get "" rather than null.
		return (provider != null ? provider : "");
	}
	
	public int getStatus() {
		return status;
	}

	/**
	 * Returns null if any put fails. Status is included only when it was set, and then as a
	 * boolean.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("eventId", eventId);
			json.put("provider", provider);
			json.put("sessionDepth", sessionDepth);
			json.put("timestamp", timestamp);
			if (status != -1) {
				json.put("status", status == 1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}
		return json;
	}
}
