/*
 * Stores operation log records in the SQLite table ta_log_info and reads or removes them, grouped
 * by server id or url. addLog turns an in-memory LogItem from LogUtil.LogMap into one row,
 * creating the table first if needed. The getters build LogItem lists back from rows, and
 * clearTable and deleteByUrl remove rows. Each method initializes DatabaseManager with a new
 * DatabaseHelper, opens the database and closes it in a finally block. Failures are logged and
 * swallowed, so callers see empty lists, zero or no change rather than exceptions.
 */
package com.mellavex.esenface.log;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.dbhelper.DatabaseHelper;
import com.mellavex.esenface.util.dbhelper.DatabaseManager;
import com.mellavex.esenface.util.util.DBUtil;
import com.mellavex.esenface.util.util.Util;
import com.esenutil.log.LogItem;

import java.util.ArrayList;
import java.util.List;

public class LogDao
{
    public static String TANAME_LOGINFO = "ta_log_info";

    /**
     * Only id is typed. The other fifteen columns have no declared type, so SQLite keeps each
     * value in the type it was bound with.
     */
    public static String CREATE_TA_LOG_INFO_SQL = "CREATE TABLE IF NOT EXISTS "
            + TANAME_LOGINFO
            + "(id integer primary key autoincrement,sid,appid,modid,opid,opname,opresult,opdetail,logtype,starttime,duration,url,version,userid,resourceid,resourcename)";

    /**
     * Binds null for id so that autoincrement assigns it, followed by fifteen placeholders in the
     * column order of the create statement.
     */
    public static String INSERT_LOG_INFO_SQL = "insert into "
            + TANAME_LOGINFO
            + " values(null,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    public static String CLEAR_LOG_INFO_SQL = "delete from " + TANAME_LOGINFO;

    /**
     * Resets the autoincrement counter for the table in sqlite_sequence, so ids restart from 1
     * after a clear.
     */
    public static String RESET_TA_LOG_AUTO = "update sqlite_sequence set seq=0 where name=?";

    public static String SELECT_LOG_INFO_SQL = "select * from "
            + TANAME_LOGINFO;

    public static String SELECT_COUNT_LOG_SQL = "select count(*) from "
            + TANAME_LOGINFO;

    /**
     * Runs CREATE TABLE IF NOT EXISTS, so calling it when the table already exists changes
     * nothing. Errors are logged.
     */
    public void createLogTable()
    {
        try
        {
            DatabaseManager.initializeInstance(new DatabaseHelper());
            SQLiteDatabase sqlitedb = DatabaseManager.getInstance()
                    .openDatabase();
            sqlitedb.execSQL(LogDao.CREATE_TA_LOG_INFO_SQL);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
        }
        finally
        {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Writes one row for the LogItem stored in LogUtil.LogMap under opRecordId. It returns quietly
     * when no item is stored there, and it leaves the map entry in place.
     */
    public void addLog(String opRecordId, boolean hasEnd)
    {
        try
        {
            LogItem logItem = LogUtil.LogMap.get(opRecordId);
            if (logItem == null)
            {
                return;
            }
            long dur = 0;
            // With hasEnd set, the duration is the number of milliseconds since the item's start;
            // otherwise "0" is stored.
            if (hasEnd)
            {
                dur = System.currentTimeMillis() - logItem.getStart();
            }
            String duration = Long.toString(dur);
            // The record id packs three codes by position: "0100010002" gives appid "01", modid
            // "0001" and opid "0002". An id shorter than ten characters throws, and the outer
            // catch then sends the error to LogUtil.recordLogByFile.
            String appid = opRecordId.substring(0, 2);
            String modid = opRecordId.substring(2, 6);
            String opid = opRecordId.substring(6, 10);

            // Null result, detail and resource fields are stored as empty strings. The other item
            // fields are bound exactly as the getters return them.
            String opResult = logItem.getOpResult() == null ? "" : logItem
                    .getOpResult();
            String opDetail = logItem.getOpDetail() == null ? "" : logItem
                    .getOpDetail();
            String resourceId = logItem.getResourceId() == null ? ""
                    : logItem.getResourceId();
            String resourceName = logItem.getResourceName() == null ? ""
                    : logItem.getResourceName();

            try
            {
                DatabaseManager.initializeInstance(new DatabaseHelper());
                SQLiteDatabase sqlitedb = DatabaseManager.getInstance()
                        .openDatabase();
                // Creates the table on demand, so a log can be written even before createLogTable
                // has run.
                if (!DBUtil.tableIsExist(sqlitedb, LogDao.TANAME_LOGINFO, false))
                {
                    DBUtil.createTable(LogDao.CREATE_TA_LOG_INFO_SQL, false,
                            sqlitedb);
                }
                // The insert commits only when setTransactionSuccessful is reached; otherwise
                // endTransaction rolls it back.
                sqlitedb.beginTransaction();
                try
                {
                    // Constants.serverId fills the sid column, tagging the row with the server id
                    // that is current when it is written.
                    sqlitedb.execSQL(LogDao.INSERT_LOG_INFO_SQL, new Object[] {
                            Constants.serverId, appid, modid, opid,
                            logItem.getOpName(), opResult, opDetail,
                            logItem.getLogType(), logItem.getStartTime(),
                            duration, logItem.getUrl(), logItem.getVersion(),
                            logItem.getUserId(), resourceId, resourceName });

                    sqlitedb.setTransactionSuccessful();
                }
                finally
                {
                    sqlitedb.endTransaction();
                }
            }
            finally
            {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogUtil.recordLogByFile(e);
        }
    }

    /**
     * Empties the table and resets its id counter, but only when the table exists. Errors are
     * logged.
     */
    public void clearTable()
    {
        try
        {
            DatabaseManager.initializeInstance(new DatabaseHelper());
            SQLiteDatabase sqlitedb = DatabaseManager.getInstance()
                    .openDatabase();
            if (DBUtil.tableIsExist(sqlitedb, LogDao.TANAME_LOGINFO, false))
            {
                sqlitedb.execSQL(LogDao.CLEAR_LOG_INFO_SQL);
                sqlitedb.execSQL(LogDao.RESET_TA_LOG_AUTO,
                        new String[] { LogDao.TANAME_LOGINFO });
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
        }
        finally
        {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Returns each distinct sid in the table. The list is empty when the table is missing or the
     * query fails.
     */
    public List<String> getServerIds()
    {
        List<String> serverIdList = new ArrayList<String>();
        try
        {
            DatabaseManager.initializeInstance(new DatabaseHelper());
            SQLiteDatabase sqlitedb = DatabaseManager.getInstance()
                    .openDatabase();
            if (DBUtil.tableIsExist(sqlitedb, LogDao.TANAME_LOGINFO, false))
            {
                StringBuilder sb = new StringBuilder();
                sb.append("select distinct sid from ").append(
                        LogDao.TANAME_LOGINFO);
                Cursor cursor = sqlitedb.rawQuery(sb.toString(), null);
                try
                {
                    while (cursor.moveToNext())
                    {
                        serverIdList.add(cursor.getString(cursor
                                .getColumnIndex("sid")));
                    }
                }
                finally
                {
                    cursor.close();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
        }
        finally
        {
            DatabaseManager.getInstance().closeDatabase();
        }
        return serverIdList;
    }

    /**
     * Counts all rows and returns 0 when the query fails, including when the table does not exist.
     */
    private Long getLogsCount()
    {
        Long result = 0L;
        try
        {
            DatabaseManager.initializeInstance(new DatabaseHelper());
            SQLiteDatabase sqlitedb = DatabaseManager.getInstance()
                    .openDatabase();
            Cursor cursor = sqlitedb
                    .rawQuery(LogDao.SELECT_COUNT_LOG_SQL, null);
            try
            {
                cursor.moveToFirst();
                result = cursor.getLong(0);
            }
            finally
            {
                cursor.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
        }
        finally
        {
            DatabaseManager.getInstance().closeDatabase();
        }
        return result;
    }

    /**
     * Rebuilds LogItems for one server id, setting sid from the argument. Only appid, modid, opid,
     * result, detail, start time, name, duration and user id are read, so logtype, url, version
     * and the resource fields keep the LogItem defaults.
     */
    public List<LogItem> getLogListByServerId(String serverId)
    {
        List<LogItem> result = new ArrayList<LogItem>();
        try
        {
            DatabaseManager.initializeInstance(new DatabaseHelper());
            SQLiteDatabase sqlitedb = DatabaseManager.getInstance()
                    .openDatabase();
            Cursor cursor = sqlitedb.rawQuery("select * from "
                    + LogDao.TANAME_LOGINFO + " where sid = ?",
                    new String[] { serverId });
            try
            {
                while (cursor.moveToNext())
                {
                    LogItem li = new LogItem();
                    li.setSid(serverId);
                    li.setAppId(cursor.getString(cursor.getColumnIndex("appid")));
                    li.setModId(cursor.getString(cursor.getColumnIndex("modid")));
                    li.setOpId(cursor.getString(cursor.getColumnIndex("opid")));
                    li.setOpResult(cursor.getString(cursor
                            .getColumnIndex("opresult")));
                    li.setOpDetail(cursor.getString(cursor
                            .getColumnIndex("opdetail")));
                    li.setStartTime(cursor.getString(cursor
                            .getColumnIndex("starttime")));
                    li.setStartTime(cursor.getString(cursor
                            .getColumnIndex("starttime")));
                    li.setOpName(cursor.getString(cursor.getColumnIndex("opname")));
                    li.setDuration(cursor.getString(cursor
                            .getColumnIndex("duration")));
                    li.setUserId(cursor.getString(cursor
                            .getColumnIndex("userid")));
                    result.add(li);
                }
            }
            finally
            {
                cursor.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
        }
        finally
        {
            DatabaseManager.getInstance().closeDatabase();
        }
        return result;
    }

    /**
     * Rebuilds LogItems whose url matches exactly, and also reads sid, logtype and the resource
     * fields; version is not read. A missing table makes the query throw, and then the error is
     * logged and an empty list is returned.
     */
    public List<LogItem> getLogListByServerUrl(String url) {
        List<LogItem> result = new ArrayList<LogItem>();
        try {
            DatabaseManager.initializeInstance(new DatabaseHelper());
            SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
            Cursor cursor = sqlitedb.rawQuery("select * from "
                            + LogDao.TANAME_LOGINFO + " where url = ?",
                    new String[]{url});
            try {
                while (cursor.moveToNext()) {
                    LogItem li = new LogItem();
                    li.setSid(cursor.getString(cursor.getColumnIndex("sid")));
                    li.setAppId(cursor.getString(cursor.getColumnIndex("appid")));
                    li.setModId(cursor.getString(cursor.getColumnIndex("modid")));
                    li.setOpId(cursor.getString(cursor.getColumnIndex("opid")));
                    li.setOpName(cursor.getString(cursor.getColumnIndex("opname")));
                    li.setOpResult(cursor.getString(cursor.getColumnIndex("opresult")));
                    li.setOpDetail(cursor.getString(cursor.getColumnIndex("opdetail")));
                    li.setStartTime(cursor.getString(cursor.getColumnIndex("starttime")));
                    li.setDuration(cursor.getString(cursor.getColumnIndex("duration")));
                    li.setUserId(cursor.getString(cursor.getColumnIndex("userid")));
                    li.setLogType(cursor.getInt(cursor.getColumnIndex("logtype")));
                    li.setResourceId(cursor.getString(cursor.getColumnIndex("resourceid")));
                    li.setResourceName(cursor.getString(cursor.getColumnIndex("resourcename")));
                    result.add(li);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return result;
    }

    /**
     * Deletes the first count rows, by id, whose url equals the argument exactly, so rows stored
     * after they were read stay. Does nothing when the table does not exist.
     */
    public void deleteByUrl(String url2Send, int count) {
        // The subquery takes the lowest ids first. For example, with count 50 and 120 matching
        // rows, the 50 oldest rows for that url are deleted and 70 remain.
        String sql = "delete from " + LogDao.TANAME_LOGINFO + " where id in (select id from "
                + LogDao.TANAME_LOGINFO + " where url = ? order by id limit ?)";
        try {
            DatabaseManager.initializeInstance(new DatabaseHelper());
            SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
            if (DBUtil.tableIsExist(sqlitedb, LogDao.TANAME_LOGINFO, false)) {
                sqlitedb.execSQL(sql, new Object[]{url2Send, count});
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
        }
        finally
        {
            DatabaseManager.getInstance().closeDatabase();
        }
    }
}
