/*
 * Runs single write statements against the shared database. Each call registers a DatabaseHelper
 * with DatabaseManager, opens the shared connection and executes the statement. The connection is
 * always released in finally, so the open count stays balanced even when the statement fails.
 */
package com.mellavex.esenface.util.dbhelper;

import android.database.sqlite.SQLiteDatabase;

import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.util.DBUtil;
import com.mellavex.esenface.util.util.Util;

/**
 * 数据库的简单写操作。
 */
public class DBHelper {

	/**
	 * 执行一条插入、更新或删除语句。Opens and closes the database itself; a failure is logged.
	 * 
	 * @param table
	 *            语句操作的表
	 * @param sql
	 *            带?占位符的语句
	 * @param args
	 *            占位符的值
	 */
	public static void addOrUpdate(String table, String sql, Object[] args) {
		try {
			// initializeInstance keeps only the first helper it receives, so on later calls the
			// helper created here is simply discarded.
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			sqlitedb.execSQL(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(table + ": " + e.getMessage(), Util.getStackTrace(e));
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * 判断表是否存在。Opens and closes the database itself.
	 */
	public static boolean isTableExist(String table) {
		return DBUtil.tableIsExist(null, table, true);
	}
}
