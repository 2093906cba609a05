/*
 * SQLite helper for "sleepy.db", holding a single table, sleepy, with an id, a millisecond date
 * and two counters. DB opens it to purge rows whose date has passed and to read the ids that
 * remain.
 */
package ru.prirelix.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SleepyDB extends SQLiteOpenHelper {

	private final static String DATABASE_NAME = "sleepy.db";
	private final static int DATABASE_VERSION = 3;

	public SleepyDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE sleepy (id INT, date BIGINT, boy_c INT, girl_c INT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
	}

}
