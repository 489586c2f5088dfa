/*
 * Stores operation log records in the SQLite table ta_log_info through DatabaseHelper. addLog
 * takes a pending LogItem from LogsUtil.LogMap by its 10-character key, splits the key into
 * application, module and operation ids, and inserts a row. getLogListByServerUrl reads the rows
 * for a url back into LogItems, and deleteByUrl removes the oldest of them. clearTable empties the
 * table and resets its id counter. Each method closes the writable database in finally, so every
 * call opens it again.
 */
package com.mellavex.log;

import android.database.Cursor;

import com.mellavex.esenface.EsenApplication;
import com.mellavex.util.AppConst;
import com.mellavex.util.DatabaseHelper;
import com.esenutil.log.LogItem;

import java.util.ArrayList;
import java.util.List;

public class LogDao {
	public static String TB_LOG = "ta_log_info";
	public static final String SID = "sid";
	public static final String APP_ID = "appid";
	public static final String MOD_ID = "modid";
	public static final String OP_ID = "opid";
	public static final String OP_NAME = "opname";
	public static final String OP_RESULT = "opresult";
	public static final String OP_DETAIL = "opdetail";
	public static final String LOG_TYPE = "logtype";
	public static final String START_TIME = "starttime";
	public static final String DURATION = "duration";
	public static final String URLSTR = "url";
	public static final String VERSION = "version";
	public static final String USER_ID = "userid";
	public static final String RESOURCE_ID = "resourceid";
	public static final String RESOURCE_NAME = "resourcename";
	/**
	 * The columns have no declared types. Their order after id must match the positional
	 * placeholders in INSERT_LOG_SQL.
	 */
	public static String CREATE_TB_LOG_SQL = "CREATE TABLE IF NOT EXISTS "
			+ LogDao.TB_LOG
			+ "(id integer primary key autoincrement,"
			+ SID
			+ ","
			+ APP_ID
			+ ","
			+ MOD_ID
			+ ","
			+ OP_ID
			+ ","
			+ OP_NAME
			+ ","
			+ OP_RESULT
			+ ","
			+ OP_DETAIL
			+ ","
			+ LOG_TYPE
			+ ","
			+ START_TIME
			+ ","
			+ DURATION
			+ ","
			+ URLSTR
			+ ","
			+ VERSION
			+ ","
			+ USER_ID
			+ "," + RESOURCE_ID + "," + RESOURCE_NAME + ")";
	/**
	 * The leading null lets SQLite assign the autoincrement id. The 15 placeholders fill the 15
	 * named columns in declaration order.
	 */
	public static String INSERT_LOG_SQL = "insert into " + LogDao.TB_LOG
			+ " values(null,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	public static String DELETE_LOG_SQL = "delete from " + LogDao.TB_LOG;
	/**
	 * sqlite_sequence holds the last AUTOINCREMENT value per table. Setting it to 0 makes the next
	 * inserted id 1.
	 */
	public static String RESET_TA_LOG_AUTO = "update sqlite_sequence set seq=0 where name=?";
	private DatabaseHelper dbHelper;

	public LogDao() {
		this.dbHelper = new DatabaseHelper(EsenApplication.getContext());
	}

	public void createTable() {
		try {
			dbHelper.getWritableDatabase().execSQL(CREATE_TB_LOG_SQL);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbHelper.getWritableDatabase().close();
		}

	}

	/**
	 * <p>
	 * 根据key，插入操作的详细信息.
	 * </p>
	 * 
	 * @param key
	 *            container信息唯一标识
	 * 
	 */
	public void addLog(String key, boolean isOver) {
		// Returns without writing when there is no pending item for the key, or when the key is
		// not exactly 10 characters long.
		LogItem info = LogsUtil.LogMap.get(key);
		if (info == null) {
			return;
		}
		if (key.length() != 10) {
			return;
		}
		try {
			long endTime = 0;
			// When isOver is false the stored duration is "0". Otherwise it is the current time
			// minus the item's start, in milliseconds.
			if (isOver) {
				endTime = System.currentTimeMillis();
				endTime = endTime - info.getStart();
			}
			String duration = Long.toString(endTime);
			// Fixed slices of the key: "0112345678" gives appId "01", modId "1234" and opId
			// "5678".
			String appId = key.substring(0, 2);
			String modId = key.substring(2, 6);
			String opId = key.substring(6, 10);
			// Only these four optional fields are turned from null into empty strings. The other
			// fields are bound as they are.
			String opResult = info.getOpResult() == null ? "" : info.getOpResult();
			String opDetail = info.getOpDetail() == null ? "" : info.getOpDetail();
			String resourceId = info.getResourceId() == null ? "" : info.getResourceId();
			String resourceName = info.getResourceName() == null ? "" : info.getResourceName();

			// The array order matches the column order, with AppConst.serverId going into sid.
			dbHelper.getWritableDatabase().execSQL(
					INSERT_LOG_SQL,
					new Object[] { AppConst.serverId, appId, modId, opId,
							info.getOpName(), opResult,
							opDetail, info.getLogType(),
							info.getStartTime(), duration, info.getUrl(),
							info.getVersion(), info.getUserId(),
							resourceId, resourceName });
		} catch (Exception e) {
			e.printStackTrace();
			LogsUtil.recordLogByFile(e);
		} finally {
			dbHelper.getWritableDatabase().close();
		}

	}

	/**
	 * <p>
	 * 清空LOG表数据.
	 * </p>
	 * 
	 */
	public void clearTable() {
		try {
			if (DatabaseHelper.isTableExist(dbHelper, TB_LOG)) {
				dbHelper.getWritableDatabase().execSQL(DELETE_LOG_SQL);
				dbHelper.getWritableDatabase().execSQL(RESET_TA_LOG_AUTO,
						new String[] { TB_LOG });
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		} finally {
			dbHelper.getWritableDatabase().close();
		}

	}

	/**
	 * Returns an empty list when the table does not exist. If an error happens partway through, it
	 * returns the rows read so far. The url, version and resource columns are not copied into the
	 * LogItems.
	 */
	public List<LogItem> getLogListByServerUrl(String serverUrl) {
		List<LogItem> logList = new ArrayList<LogItem>();
		if (!DatabaseHelper.isTableExist(dbHelper, TB_LOG)) {
			return logList;
		}
		Cursor c = null;
		try {
			c = dbHelper.getWritableDatabase().rawQuery(
					"select * from " + TB_LOG + " where " + URLSTR + " = ?",
					new String[] { serverUrl });
			while (c.moveToNext()) {
				LogItem log = new LogItem();
				log.setSid(c.getString(c.getColumnIndex(SID)));
				log.setAppId(c.getString(c.getColumnIndex(APP_ID)));
				log.setModId(c.getString(c.getColumnIndex(MOD_ID)));
				log.setOpId(c.getString(c.getColumnIndex(OP_ID)));
				log.setOpName(c.getString(c.getColumnIndex(OP_NAME)));
				log.setOpResult(c.getString(c.getColumnIndex(OP_RESULT)));
				log.setOpDetail(c.getString(c.getColumnIndex(OP_DETAIL)));
				log.setStartTime(c.getString(c.getColumnIndex(START_TIME)));
				log.setDuration(c.getString(c.getColumnIndex(DURATION)));
				log.setUserId(c.getString(c.getColumnIndex(USER_ID)));
				log.setLogType(c.getInt(c.getColumnIndex(LOG_TYPE)));
				logList.add(log);
			}

		} catch (Exception e) {
			e.printStackTrace();
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		} finally {
			if (c != null) {
				c.close();
			}
			dbHelper.getWritableDatabase().close();
		}
		return logList;
	}

	/** Deletes the first count rows, by id, stored for the url, so rows stored after they were read stay. */
	public void deleteByUrl(String url2Send, int count) {
		String sql = "delete from " + TB_LOG + " where id in (select id from " + TB_LOG
				+ " where url = ? order by id limit ?)";
		try {
			if (DatabaseHelper.isTableExist(dbHelper, TB_LOG)) {
				// The count is bound to LIMIT. For example, if a url has rows with ids 3, 7, 9, 12
				// and 15 and count is 3, rows 3, 7 and 9 are removed.
				dbHelper.getWritableDatabase().execSQL(sql,
						new Object[] { url2Send, count });
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		} finally {
			dbHelper.getWritableDatabase().close();
		}

	}

	/**
	 * Closes the whole helper. Any error is recorded rather than thrown.
	 */
	public void close() {
		try {
			dbHelper.close();
		} catch (Exception e) {
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		}
	}

}
