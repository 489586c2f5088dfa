/*
 * Stores one lastTime string per item key in a SQLite table that is separate for each server id
 * and user id, and reads it back. Each method initializes DatabaseManager with a new
 * DatabaseHelper, opens the database, runs a parameterized statement and closes the database in
 * finally. Insert creates the table when it is missing and skips keys that already exist. Update
 * runs only when the table exists. Lookup returns null when nothing matched. Errors are printed
 * and logged, not thrown.
 */
package com.mellavex.esenface.main.config;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.dbhelper.DatabaseHelper;
import com.mellavex.esenface.util.dbhelper.DatabaseManager;
import com.mellavex.esenface.util.util.DBUtil;
import com.mellavex.esenface.util.util.Util;

public class TimeConfigDao {
	// 时间配置表
	public String TAB_TIME_CONFIG = "timeconfig" + Constants.serverId
			+ Constants.userId;
	
	/**
	 * Only id has a declared type; item and lastTime are untyped columns.
	 */
	public String CREATE_TAB_TIME_CONFIG = "CREATE TABLE IF NOT EXISTS "
			+ TAB_TIME_CONFIG + "(id integer primary key autoincrement, item,lastTime)";

	/**
	 * 新增时间信息
	 * @param timeConfig
	 */
	public void insertTimeConfig(TimeConfig timeConfig) {
		// 如果表不存在，就创建
		if (!DBUtil.tableIsExist(null, TAB_TIME_CONFIG, true)) {
			DBUtil.createTable(CREATE_TAB_TIME_CONFIG, true, null);
		}
		doInsertTimeConfig(timeConfig);
	}
	
	
	/**
	 * 新增时间信息
	 * @param timeConfig
	 */
	private void doInsertTimeConfig(TimeConfig timeConfig) {
		// Duplicate guard: inserting an existing item does nothing, so repeated seeding leaves
		// stored times untouched.
		TimeConfig util = getTimeConfigByItem(timeConfig.getItem());
		if(util==null){
			// Passing null for id lets SQLite assign the next autoincrement value.
			String sql = "insert into " + TAB_TIME_CONFIG + " values(null,?,?)";
			SQLiteDatabase sqlitedb;
			try {
				DatabaseManager.initializeInstance(new DatabaseHelper());
				sqlitedb = DatabaseManager.getInstance().openDatabase();
				sqlitedb.execSQL(sql, new Object[] { timeConfig.getItem(),timeConfig.getLastTime() });// 插入数据
			} catch (SQLException e) {
				e.printStackTrace();
				LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
			}finally{
				// Runs after failures too, so every openDatabase is paired with a close.
				DatabaseManager.getInstance().closeDatabase();
			}
		}
	}

	
	
	
	/**
	 * 修改时间配置表
	 * @param timeConfig
	 */
	public void updateTimeConfig(TimeConfig timeConfig) {
		if (DBUtil.tableIsExist(null, TAB_TIME_CONFIG, true)) {
			// An item with no row matches nothing, so no row is changed or created.
			String sql = "update " + TAB_TIME_CONFIG + " set lastTime=? where item=?";
			SQLiteDatabase sqlitedb;
			try {
				DatabaseManager.initializeInstance(new DatabaseHelper());
				sqlitedb = DatabaseManager.getInstance().openDatabase();
				sqlitedb.execSQL(sql, new Object[] { timeConfig.getLastTime(),timeConfig.getItem() });// 更新数据
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
			}finally{
				DatabaseManager.getInstance().closeDatabase();
			}
		}
	}

	
	
	/**
	 * 根据Item 查询时间信息
	 * @param item
	 * @return
	 */
	public TimeConfig getTimeConfigByItem(String item) {
		TimeConfig timeConfig =null;
		// LIMIT 0, 1 returns at most one row, so the loop below builds at most one TimeConfig.
		String sql = "select * from " + TAB_TIME_CONFIG
				+ " where item=? LIMIT  0, 1";
		SQLiteDatabase sqlitedb;
		Cursor cursor = null;
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			sqlitedb = DatabaseManager.getInstance().openDatabase();
			cursor = sqlitedb.rawQuery(sql, new String[] { item });// 查询并获得游标
			while (cursor.moveToNext()) {
				// Looked up by column name rather than by position.
				String lastTime = cursor.getString(cursor.getColumnIndex("lastTime"));
				timeConfig = new TimeConfig(item, lastTime);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
		} finally{
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
				}
			}
			DatabaseManager.getInstance().closeDatabase();
		}
		// Stays null when no row matched or when the query threw, for example because the table is
		// missing.
		return timeConfig;
	}



}
