/*
 * Small table helpers built on DatabaseManager. With selfOpen set, each method registers a helper,
 * opens the shared connection and closes it in finally, keeping the open count balanced. Without
 * it, the caller's db is used and left open. The boolean results default to false when anything
 * fails.
 */
package com.mellavex.esenface.util.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellavex.esenface.util.dbhelper.DatabaseHelper;
import com.mellavex.esenface.util.dbhelper.DatabaseManager;

/**
 * 表操作。When selfOpen is true the method opens and closes the database itself and db is ignored
 * (callers pass null); otherwise it works on the caller's open db.
 * <p>
 * Failures are only printed: the exception log is itself stored through these methods.
 */
public class DBUtil {

	/**
	 * Registers a helper first, because openDatabase needs one to open the file.
	 */
	private static SQLiteDatabase open() {
		DatabaseManager.initializeInstance(new DatabaseHelper());
		return DatabaseManager.getInstance().openDatabase();
	}

	/**
	 * 判断表是否存在。
	 */
	public static boolean tableIsExist(SQLiteDatabase db, String table, boolean selfOpen) {
		boolean exist = false;
		Cursor cursor = null;
		try {
			if (selfOpen) {
				db = open();
			}
			// The name is matched in sqlite_master as a bound parameter, and the count of matches
			// decides the result.
			cursor = db.rawQuery("select count(*) from sqlite_master where type='table' and name=?",
					new String[] { table });
			if (cursor.moveToFirst()) {
				exist = cursor.getInt(0) > 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (selfOpen) {
				// Runs even when open() threw, matching the count that openDatabase raises before
				// it tries to open.
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return exist;
	}

	/**
	 * 建表。
	 * 
	 * @param createSql
	 *            建表语句
	 */
	public static void createTable(String createSql, boolean selfOpen, SQLiteDatabase db) {
		try {
			if (selfOpen) {
				db = open();
			}
			db.execSQL(createSql);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (selfOpen) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
	}

	/**
	 * 清空表中的数据；表不存在时什么也不做。
	 */
	public static void clearTableData(String table, boolean selfOpen, SQLiteDatabase db) {
		try {
			if (selfOpen) {
				db = open();
			}
			// Passes false so the existence check reuses this db instead of opening the connection
			// a second time.
			if (tableIsExist(db, table, false)) {
				db.execSQL("delete from " + table);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (selfOpen) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
	}

	/**
	 * 判断表中是否没有数据。
	 * 
	 * @return 表中没有行时返回true；查询失败（如表不存在）时返回false
	 */
	public static boolean isTableBlank(SQLiteDatabase db, String table, boolean selfOpen) {
		boolean blank = false;
		Cursor cursor = null;
		try {
			if (selfOpen) {
				db = open();
			}
			cursor = db.rawQuery("select count(*) from " + table, null);
			if (cursor.moveToFirst()) {
				// A missing table makes rawQuery throw, so blank stays false and a missing table
				// is never reported as empty.
				blank = cursor.getInt(0) == 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (selfOpen) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return blank;
	}
}
