/*
 * Names the SQLite file and schema version that DatabaseManager opens. It takes the
 * application-wide context, so callers construct it without passing one.
 */
package com.mellavex.esenface.util.dbhelper;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mellavex.esenface.EsenApplication;

/**
 * 移动平台的数据库。Lives in the application's private database folder.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/** 数据库名称 */
	private static final String DB_NAME = "esenface.db";
	/** 数据库版本号 */
	private static final int VERSION = 1;

	/**
	 * Constructing the helper opens nothing: the file is created or opened on the first
	 * getWritableDatabase call.
	 */
	public DatabaseHelper() {
		super(EsenApplication.getContext(), DB_NAME, null, VERSION);
	}

	/**
	 * Left empty: every table is created when first needed, by the DAO that uses it, with
	 * CREATE TABLE IF NOT EXISTS.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Left empty: raising VERSION migrates nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
