/*
 * Posts every stored row, then the events passed in, in one body together with the client info, on
 * whichever thread runs it. Stored rows are deleted only on a 200 answer. On any other status, on
 * -1 or on a JSON error, the passed-in events are written to the table, so the next send carries
 * them after the older rows.
 */
package com.synovan.sdk.events;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.synovan.sdk.utils.ReportSender;

class EventSendTask implements Runnable {

	private EventDatabase database;
	private String url;
	private JSONObject clientInfo;
	private ArrayList<EventRecord> events;

	public EventSendTask(EventDatabase database, String url, JSONObject clientInfo, ArrayList<EventRecord> events) {
		this.database = database;
		this.url = url;
		this.clientInfo = clientInfo;
		this.events = events;
	}

	@Override
	public void run() {
		// The stored rows go first, then the given events; nothing is sent when there are none.
		SQLiteDatabase db = database.getWritableDatabase();
		JSONArray jsonEvents = new JSONArray();
		// Stays -1 for an empty table, so the delete matches nothing; otherwise it holds the
		// highest rowid read, e.g. 3 for rows 1 to 3, and rows added after the query survive the
		// delete.
		long lastRowId = -1;
		boolean sent;
		try {
			Cursor cursor = db.query("events", new String[] {"rowid", "eventid", "provider", "timestamp", "sessiondepth", "status"}, null, null, null, null, "rowid");
			while(cursor.moveToNext()) {
				lastRowId = cursor.getLong(0);
				jsonEvents.put(toEventRecord(cursor).toJson());
			}
			cursor.close();
			for(EventRecord record : events) {
				jsonEvents.put(record.toJson());
			}
			if(jsonEvents.length() == 0) {
				return;
			}
			JSONObject body = new JSONObject();
			body.put("clientInfo", clientInfo);
			body.put("events", jsonEvents);
			sent = (ReportSender.postJson(url, body) == 200);
			if(sent) {
				db.delete("events", "rowid <= ?", new String[] {String.valueOf(lastRowId)});
			}
		} catch (JSONException e) {
			sent = false;
		} finally {
			if(db.isOpen()) {
				db.close();
			}
		}
		if(!sent) {
			// Kept with the stored rows, so the next send carries them all.
			new EventInsertTask(database, events).run();
		}
	}

	/**
	 * Indexes follow the query's projection: 1 eventid, 2 provider, 3 timestamp, 4 sessiondepth, 5
	 * status; -1 picks the constructor without a status, and any other value gives true only for
	 * 1.
	 */
	private EventRecord toEventRecord(Cursor cursor) {
		int status = cursor.getInt(5);
		if(status == -1) {
			return new EventRecord(cursor.getInt(1), cursor.getString(2), cursor.getLong(3), cursor.getInt(4));
		}
		return new EventRecord(cursor.getInt(1), cursor.getString(2), cursor.getLong(3), cursor.getInt(4), status == 1);
	}
}
