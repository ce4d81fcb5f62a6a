/*
 * Opens version 1 of the events database, whose single table stores status as 1, 0 or -1 for true,
 * false or none.
 */
package com.synovan.sdk.events;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The events stored between sends, one row a record, as EventInsertTask writes them.
 */
class EventDatabase extends SQLiteOpenHelper {

	public EventDatabase(Context context) {
		super(context, "synovan_events.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// No key column is declared, so EventSendTask orders and deletes rows by SQLite's implicit
		// rowid.
		db.execSQL("CREATE TABLE events (eventid INTEGER, timestamp INTEGER, provider TEXT, sessiondepth INTEGER, status INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
