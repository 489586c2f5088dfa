/*
 * Keeps the portal list for the current server in a SQLite table keyed by unique caption, and
 * removes a portal's report tables when it is dropped. createTabel must run before the write
 * methods; queryPortals checks for the table itself.
 */
package com.mellavex.portallist;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellavex.log.LogsUtil;
import com.mellavex.util.AppConst;
import com.mellavex.util.DatabaseHelper;
import com.mellavex.util.Util;

import java.util.List;

/**
 * 操作portallist本地data表，read，insert，update，delete
 * 
 */
public class PortalListDbOperate {
  private DatabaseHelper dbHelper;
  /**
   * Fixed from AppConst.serverId when the object is created, giving one table per server.
   */
  private String tableName = "portallist" + AppConst.serverId;

  public PortalListDbOperate(Context context) {
    dbHelper = new DatabaseHelper(context);
  }

  /**
   * IF NOT EXISTS makes repeated calls harmless; UNIQUE on caption allows one row per portal name.
   */
  public void createTabel() {
    String sql = "CREATE TABLE IF NOT EXISTS " + tableName
        + " (id integer primary key autoincrement, caption varchar(100) UNIQUE, hasprecalc integer(1),"
        + "precalcid varchar(100), imgsrc varchar(100))";
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    db.execSQL(sql);
  }

  /**
   * REPLACE deletes any row with the same caption and inserts a new one, acting as an upsert;
   * hasprecalc is always 1 and precalcid empty.
   */
  public void savePortalItem(PortalItem portalItem) {
    dbHelper.getWritableDatabase().execSQL(
        "replace into " + tableName + " (caption, hasprecalc, precalcid, imgsrc) values(?,?,?,?)",
        new Object[] { portalItem.getPortalName(), 1, "", portalItem.getImagname() });
  }

  /**
   * A caption already present violates the UNIQUE constraint and execSQL throws.
   */
  public void insertPortalItem(PortalItem portalItem) {
    dbHelper.getWritableDatabase().execSQL(
        "insert into " + tableName + " (caption, hasprecalc, precalcid, imgsrc) values(?,?,?,?)",
        new Object[] { portalItem.getPortalName(), 1, "", portalItem.getImagname() });
  }

  /**
   * Matches by caption; when no row has it, nothing changes.
   */
  public void updatePortalItem(PortalItem portalItem) {
    dbHelper.getWritableDatabase().execSQL(
        "update " + tableName
            + " set hasprecalc=?, precalcid=?, imgsrc=? where caption=?",
            new Object[] { 1, "", portalItem.getImagname(), portalItem.getPortalName() });
  }

  public void deletePortalItem(String caption) {
    dbHelper.getWritableDatabase().execSQL("delete from " + tableName + " where caption=?",
        new Object[] { caption });
  }

  /**
   * Fills the caller's list in place after clearing it, so a missing table leaves it empty. Only
   * caption and imgsrc are read, and no order is requested.
   */
  public void queryPortals(List<PortalItem> portalList) {
    portalList.clear();
    if (DatabaseHelper.isTableExist(dbHelper, tableName)) {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      Cursor cursor = db.query(tableName, null, null, null, null, null, null);
      try {
        if (cursor.moveToFirst()) {
          do {
            PortalItem pt = new PortalItem();
            pt.setPortalName(cursor.getString(cursor.getColumnIndex("caption")));
            pt.setImagname(cursor.getString(cursor.getColumnIndex("imgsrc")));
            portalList.add(pt);
          } while (cursor.moveToNext());
        }
      } finally {
        cursor.close();
      }
    }
  }

  /**
   * 删除相关的报表和参数表，以及记录，表名后缀为serverId加门户名的md5
   * 
   * @param portalName
   */
  public void dropPortalData(String portalName) {
    // Same hash suffix ReportDbOperate puts after its rpt prefix, so the rpt table dropped here is
    // that class's table for this portal.
    String name = Util.getMD5Str(AppConst.serverId + portalName);
    DatabaseHelper.dropTable(dbHelper, "rpt" + name);
    DatabaseHelper.dropTable(dbHelper, "rl" + name);
    deletePortalItem(portalName);
  }

  /**
   * Close failures are logged, not thrown.
   */
  public void close() {
    try {
      dbHelper.close();
    } catch (Exception e) {
      LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
    }
  }
}
