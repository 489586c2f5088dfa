/*
 * Stores report content per portal in a SQLite table with one row per report id and parameter
 * hash. Writes stamp calcdate with the current time. Reads either fetch one report's content, by
 * exact hash or newest, or gather the distinct values of one parameter across a report's saved
 * parameter sets. createTabel must run before writes; both query methods check for the table and
 * return null when it is missing.
 */
package com.mellavex.report;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellavex.log.LogsUtil;
import com.mellavex.util.AppConst;
import com.mellavex.util.DatabaseHelper;
import com.mellavex.util.LogUtil;
import com.mellavex.util.StrFunc;
import com.mellavex.util.StringMap;
import com.mellavex.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 操作本地data表，read，insert，update，delete
 * 
 */
public class ReportDbOperate {
  private DatabaseHelper dbHelper;
  private String tableName;
  public static final String tablePrefix = "rpt";

  public ReportDbOperate(Context context, String portalName) {
    dbHelper = new DatabaseHelper(context);
    // This suffix must match PortalListDbOperate.dropPortalData, which drops the table by the same
    // hash.
    tableName = tablePrefix
        + Util.getMD5Str(AppConst.serverId + portalName);
  }

  public void createTabel() {
    // The primary key (rptid, paramhash) lets REPLACE in saveReportItem overwrite an earlier
    // result for the same parameters.
    String sql = "CREATE TABLE IF NOT EXISTS " + tableName
        + " (rptid varchar(100),paramhash varchar(100),params text, content text,calcdate date,primary key(rptid,paramhash)) ";
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    db.execSQL(sql);
  }

  /**
   * Upsert on (rptid, paramhash); any error is logged and swallowed, so the caller gets no signal
   * of failure.
   */
  public void saveReportItem(ReportContents reportContents) {
    try {
      dbHelper.getWritableDatabase().execSQL(
          "replace into " + tableName
             + " (rptid,paramhash, params,content,calcdate) values(?,?,?,?,?)",
             new Object[] { reportContents.getRptId(),
              reportContents.getParamHash(), reportContents.getParams(), reportContents.getRptContent(),
        Util.getCurrentTimeStr() });
    } catch (Exception e) {
      LogUtil.d("esenbi", "插入数据出错");
      LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
    }

  }

  /**
   * Unlike saveReportItem, a duplicate key or other error propagates from execSQL.
   */
  public void insertReportItem(ReportContents reportContents) {
    dbHelper.getWritableDatabase().execSQL(
         "insert into " + tableName
                 + " (rptid,paramhash, params,content,calcdate) values(?,?,?,?,?)",
                 new Object[] { reportContents.getRptId(),
                  reportContents.getParamHash(), reportContents.getParams(), reportContents.getRptContent(),
            Util.getCurrentTimeStr() });
  }

  /**
   * Changes params, content and calcdate of the row matching both keys; no match leaves the table
   * unchanged.
   */
  public void updateReportItem(ReportContents reportContents) {
    dbHelper.getWritableDatabase().execSQL(
        "update " + tableName
        + " set params=?, content=? ,calcdate=? where paramhash=?and rptid=?",
        new Object[] { reportContents.getParams(), reportContents.getRptContent(),
        Util.getCurrentTimeStr(),reportContents.getParamHash(),reportContents.getRptId() });
  }

  public void deleteReportItem(String paramHash,String rptId) {
    dbHelper.getWritableDatabase().execSQL("delete from " + tableName + " where paramhash=? and rptid=?",
        new Object[] { paramHash,rptId });
  }

  /**
   * 查询报表的报文 当paramhash为空的时候，返回有报文的最新的记录
   * 
   * @param rptid
   * @param paramHash
   * @return
   */

  public String queryRptContent(String rptid,String paramHash) {
    String rptContent = null;
    if (DatabaseHelper.isTableExist(dbHelper, tableName)) {
      Cursor cursor = null;
      try {
        // With no hash, the newest row for the report is taken by ordering calcdate descending
        // with a limit of 1.
        if (paramHash == null || paramHash.isEmpty()) {
          cursor = dbHelper.getReadableDatabase()
              .query(tableName,null," rptid=?",new String[] { rptid },null,null,"calcdate DESC",1 + "");
        } else {
          cursor = dbHelper.getReadableDatabase()
              .query(tableName,null,"paramhash=? and rptid=?",new String[] { paramHash,rptid },null,null, null);
        }
        if (cursor.moveToFirst()) {
          int index = cursor.getColumnIndex("content");
          rptContent = cursor.getString(index);
        }

        //判断读取的内容是否完整
        if (rptContent != null) {
          // Content not starting with EBI is treated as absent, so the caller sees the same null
          // as for a missing row.
          if (!rptContent.startsWith("EBI")) {
            rptContent = null;
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    return rptContent;
  }
  
  /**
   * 读取报表中的维度参数值
   *  
   */
  public String queryDimParamsByRptId(String rptId,String param){
    String dimJData = null;
    if(DatabaseHelper.isTableExist(dbHelper, tableName)){
        Cursor cursor = null;
      try {
        // 结果格式：[{"v":参数值,"c":标题},...]，参数值去重
        JSONArray jArr = new JSONArray();
        StringMap paramMap = new StringMap();
        // Each row's params string is read as ;-separated key=value pairs. A row counts only if it
        // has org_<param>, which supplies the caption, and its <param> value is added once. For
        // param area, rows area=01;org_area=North and then area=01;org_area=N yield one entry
        // {"v":"01","c":"North"}.
        cursor = dbHelper.getWritableDatabase().query(tableName,new String[]{"params"},"rptid=?",new String[]{rptId},null,null,null);
        while(cursor.moveToNext()){
          JSONObject jObj = new JSONObject();
          String tmpStr = cursor.getString(0);
          StringMap strMap = new StringMap(tmpStr,";","=");
          String cap = strMap.getString("org_" + param);
          if(cap != null){
              String value = strMap.getString(param);
              try {
                // Blank values are skipped; paramMap records values already emitted, so the first
                // row read keeps its caption.
                if(!StrFunc.isNull(value.trim()) && (paramMap == null || !paramMap.containsKey(value))){
                  paramMap.put(value,"v");
                  jObj.put("v", value);
                  jObj.put("c", cap);
                  jArr.put(jObj);
                }
                } catch (JSONException e) {
                  e.printStackTrace();
                  LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
                }
          }
        }
        // An existing table with no matching rows gives "[]", while a missing table gives null.
        dimJData = jArr.toString(); 
      }finally{
        if(cursor != null)
        cursor.close();
      }
    }
    return dimJData;
  }
  
  public void close() {
    try {
      dbHelper.close();
    } catch (Exception e) {
      LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
    }
  }
}
