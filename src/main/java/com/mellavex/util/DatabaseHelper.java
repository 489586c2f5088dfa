/*
 * Opens the app's single SQLite database file on external storage and offers static helpers to
 * check for and drop tables by name. onCreate and onUpgrade do nothing; callers such as
 * ReportListDbOperate.createTabel create the tables.
 */
package com.mellavex.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mellavex.file.FileUtil;
import com.mellavex.log.LogsUtil;

/**
 * 应用数据库处理类，主要创建数据库
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/** 应用数据库名称 */
	private static final String DB_NAME = "esendb.db";
	/** 应用数据库版本号 */
	private static final int VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, FileUtil.getSdPath() + DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public static boolean isTableExist(DatabaseHelper dbHelper, String tableName){
		boolean isExists = false;
		try{
			// Counts sqlite_master rows of type table with this name, passing the name as a bound
			// parameter.
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT count(*) FROM sqlite_master WHERE type=\"table\" AND name=?",
					new String[] { tableName });
			try {
				if (cursor.moveToFirst()) {
					isExists = cursor.getInt(0) > 0;
				}
			} finally {
				cursor.close();
			}
		} catch(Exception e){
			// Any failure, including failure to open the database, is logged and the method
			// reports false.
			e.printStackTrace();
			LogsUtil.recordLogByFile(e);
		}
		return isExists;
	}
	
	public static void dropTable(DatabaseHelper dbHelper, String tableName){
		if (isTableExist(dbHelper, tableName)) {
			dbHelper.getWritableDatabase().execSQL("DROP TABLE " + tableName);
		}
	}
}
