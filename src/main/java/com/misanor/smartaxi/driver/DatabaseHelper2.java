/*
 * Stores notification messages in a SQLite table "notifs" inside "messages.db", which
 * SQLiteOpenHelper creates at schema version 1. The instance methods create, drop and query the
 * table through a connection the helper owns. The static methods reach the same file directly by
 * its fixed absolute path, either opening it read-only or only checking that it exists.
 */
package com.misanor.smartaxi.driver;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class DatabaseHelper2 extends SQLiteOpenHelper {

	public static final String TABLE_NAME = "notifs";
	public static final String KEY_ID = "_id";
	public static final String KEY_NOTIFICATIONS = "notification";
	public static final String KEY_CHANNEL = "channel";
	public static final String KEY_TIME = "time";
	public static final String KEY_DATE = "date";
	private static final String DATABASE_NAME = "messages.db";
	private static final String DATABASE_PATH = "/data/data/com.misanor.smartaxi.driver/databases/";
	private SQLiteDatabase mDb;

	public DatabaseHelper2(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the helper first creates the database file; onUpgrade does nothing, so
		// the schema stays as built here.
		db.execSQL("CREATE TABLE " + TABLE_NAME + "(" + KEY_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_NOTIFICATIONS
				+ " TEXT," + KEY_CHANNEL + " TEXT," + KEY_TIME + " TEXT,"
				+ KEY_DATE + " TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// DO nothing
	}

	public void Drop(SQLiteDatabase db) {
		db.execSQL("DROP TABLE " + TABLE_NAME + ";");
	}

	/**
	 * Opens the file without the helper, so it throws if the file has not been created yet;
	 * isDatabaseExists can check first.
	 */
	public static SQLiteDatabase getDatabase() {
		return SQLiteDatabase.openDatabase(DATABASE_PATH + DATABASE_NAME, null,
				SQLiteDatabase.OPEN_READONLY);
	}

	public static boolean isDatabaseExists() {
		File file_to_find = new File(DATABASE_PATH + DATABASE_NAME);
		return file_to_find.exists();

	}

	/**
	 * Returns _id, notification, date and time (not channel) for every row, highest _id first, so
	 * the newest insert comes first; the caller must close the cursor.
	 */
	public Cursor fetchAllCalls() {
		mDb = getReadableDatabase();

		return mDb.query(TABLE_NAME, new String[] { KEY_ID,
				KEY_NOTIFICATIONS, KEY_DATE, KEY_TIME }, null, null, null,
				null, KEY_ID + " Desc");
	}

}
