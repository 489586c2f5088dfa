/*
 * Shares one reference-counted connection among all callers. initializeInstance must run before
 * the first openDatabase so that a helper exists. Each openDatabase raises mOpenCounter, each
 * closeDatabase lowers it, and the connection closes when the count returns to 0. closeDB resets
 * the count and closes everything at once.
 */
package com.mellavex.esenface.util.dbhelper;

import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库连接管理：all threads share one SQLiteDatabase, opened by the first openDatabase and
 * closed when the last holder calls closeDatabase.
 */
public class DatabaseManager {

	private static DatabaseManager instance;
	private static DatabaseHelper mDatabaseHelper;

	/**
	 * Number of openDatabase calls not yet matched by a closeDatabase; for example, two opens
	 * followed by two closes go 1, 2, 1, 0, and only the last close shuts the file.
	 */
	private int mOpenCounter;
	private SQLiteDatabase mDatabase;

	/**
	 * Keeps the first helper it is given; later calls do nothing.
	 */
	public static synchronized void initializeInstance(DatabaseHelper helper) {
		if (mDatabaseHelper == null) {
			mDatabaseHelper = helper;
		}
		if (instance == null) {
			instance = new DatabaseManager();
		}
	}

	/**
	 * Never null, so a closeDatabase in a finally block works even when the initialisation
	 * failed.
	 */
	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			instance = new DatabaseManager();
		}
		return instance;
	}

	/**
	 * 打开数据库。Each call must be matched by one closeDatabase, also when this one throws.
	 */
	public synchronized SQLiteDatabase openDatabase() {
		mOpenCounter++;
		if (mDatabase == null || !mDatabase.isOpen()) {
			// Reopens after a closeDB or after a close at count zero; otherwise every holder
			// receives the same object.
			mDatabase = mDatabaseHelper.getWritableDatabase();
		}
		return mDatabase;
	}

	/**
	 * 关闭数据库。The database is closed only when every openDatabase has been matched.
	 */
	public synchronized void closeDatabase() {
		// Guarded so that an extra closeDatabase, such as one after closeDB, cannot push the count
		// below 0.
		if (mOpenCounter > 0) {
			mOpenCounter--;
		}
		if (mOpenCounter == 0 && mDatabase != null) {
			mDatabase.close();
			mDatabase = null;
		}
	}

	/**
	 * 强制关闭数据库，不论还有多少未关闭的连接。
	 */
	public synchronized void closeDB() {
		mOpenCounter = 0;
		if (mDatabase != null) {
			mDatabase.close();
			mDatabase = null;
		}
		if (mDatabaseHelper != null) {
			mDatabaseHelper.close();
		}
	}
}
