/*
 * Writes a batch of event records into the "events" table on whichever thread runs it, one row per
 * record. EventManager posts it to LooperThread and hands over its pending list. Null records are
 * skipped, and the database is closed afterwards.
 */
package com.synovan.sdk.events;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

class EventInsertTask implements Runnable {
	
	private EventDatabase database;
	private ArrayList<EventRecord> events;

	public EventInsertTask(EventDatabase database, ArrayList<EventRecord> events) {
		this.database = database;
		// A null list becomes empty, so run() returns early instead of failing on iteration.
		this.events = (events == null ? new ArrayList<EventRecord>() : events); 
	}

	@Override
	public void run() {
		if( (events == null) || (events.size() == 0) ||(database == null)) {
			return;
		}

		SQLiteDatabase db = database.getWritableDatabase();
		try {
			// An exception from any insert leaves the loop, so the records after it in the list
			// are not written.
			for(EventRecord record : events) {
				ContentValues cv = toContentValues(record);
				if(cv != null) {
					db.insert("events", null, cv);
				}
			}
		} catch (Exception e) {
            // stop inserting on the first failure
		} finally {
			// Closing in finally runs whether the loop finished or threw.
			if(db.isOpen()) {
				db.close();
			}
		}
	}
	
	private ContentValues toContentValues(EventRecord record) {
		ContentValues cv = null;
		if(record != null) {
			cv = new ContentValues(5);
			cv.put("eventid", record.getEventId());
			cv.put("timestamp", record.getTimestamp());
			cv.put("provider", record.getProvider());
			cv.put("sessiondepth", record.getSessionDepth());
			cv.put("status", record.getStatus());
		}
		return cv;
	}
}
