/*
 * Caches one portal's report list in SQLite, with one table per server id and portal id and the
 * report id as key. The constructor derives the table name. createTabel must run before the save,
 * insert, update and delete methods, which do not check that the table exists, while
 * cleanReportItems and queryReportList skip their work when it is absent. queryReportList refills
 * a caller's list from the table, and close releases the helper.
 */
package com.mellavex.reportlist;

import android.content.Context;
import android.database.Cursor;

import com.mellavex.log.LogsUtil;
import com.mellavex.util.AppConst;
import com.mellavex.util.DatabaseHelper;
import com.mellavex.util.Util;

import java.util.List;

/**
 * 报表列表数据库操作，为保證报表列表获取离线数据和数据的缓存，本类对报表列表进行操作，每个报表列表对应数据库中一张表。
 */
public class ReportListDbOperate {
	/**报表列表对应表名字的前缀*/
	public static final String tablePrefix = "rl";
	private DatabaseHelper dbHelper;
	private String tableName;

	/**
	 * 数据库构造函数
	 * @param context		上下文
	 * @param portalId		目录id
	 */
	public ReportListDbOperate(Context context, String portalId) {
		super();
		this.dbHelper = new DatabaseHelper(context);
		// AppConst.serverId is read here, once, so switching it gives a different table for the
		// same portal id only for instances built afterwards.
		this.tableName = tablePrefix
				+ Util.getMD5Str(AppConst.serverId + portalId);
	}

	/**
	 * 创建数据表
	 */
	public void createTabel() {
		String sql = "CREATE TABLE IF NOT EXISTS " + tableName + 
				" ( rptid varchar(100) primary key UNIQUE, caption varchar(100), imgsrc varchar(100))";
		dbHelper.getWritableDatabase().execSQL(sql);
	}

	/**
	 * 存储報表
	 * @param rptItem	需要存储的报表项
	 */
	public void saveReportItem(ReportItem rptItem) {
		// REPLACE relies on rptid being the primary key: an existing row with the same id is
		// removed and the new one stored, so saving the same item twice keeps a single row.
		dbHelper.getWritableDatabase().execSQL(
				"replace into " + tableName 
						+ " (rptid,caption, imgsrc) values(?,?,?)",
				new Object[] {rptItem.getReportId(), rptItem.getReportName(),
						rptItem.getReportImage() });
	}
	
	/**
	 * 插入報表
	 * @param rptItem	需要存储的报表项
	 */
	public void insertReportItem(ReportItem rptItem) {
		// A plain INSERT, so an id already stored breaks the UNIQUE key and execSQL throws an
		// SQLException.
		dbHelper.getWritableDatabase().execSQL(
				"insert into " + tableName 
				+ " (rptid,caption, imgsrc) values(?,?,?)",
				new Object[] {rptItem.getReportId(), rptItem.getReportName(),
						rptItem.getReportImage() });
	}

	/**
	 * 更新報表
	 * @param rptItem	需要更新的報表
	 */
	public void updateReportItem(ReportItem rptItem) {
		// Changes nothing when no row has this id.
		dbHelper.getWritableDatabase().execSQL(
				"update " + tableName + " set caption=?, imgsrc=? where rptid=?",
				new Object[] { rptItem.getReportName(),
						rptItem.getReportImage(), rptItem.getReportId()});
	}

	/**
	 * 删除指定ID的報表
	 * @param rptId	报表项id
	 */
	public void deleteReportItem(String rptId) {
		dbHelper.getWritableDatabase().execSQL(
				"delete from " + tableName + " where rptid=?",
				new Object[] { rptId });
	}
	
	/**
	 * 删除所有報表列表项
	 */
	public void cleanReportItems() {
		if(DatabaseHelper.isTableExist(dbHelper, tableName)){
			dbHelper.getWritableDatabase().execSQL("delete from " + tableName );
		}
	}

	/**
	 * 查询該目录下的報表列表项
	 * @param rptList 用于存放查询结果的报表列表项集合
	 */
	public void queryReportList(List<ReportItem> rptList) {
		// Cleared first, so a missing table leaves the caller with an empty list.
		rptList.clear();
		if(DatabaseHelper.isTableExist(dbHelper, tableName)){
			// There is no ordering clause, so rows come back in whatever order SQLite returns
			// them.
			Cursor cursor = dbHelper.getWritableDatabase().query(tableName, null, null,
					null, null, null, null);
			try {
				if (cursor.moveToFirst()) {
					do {
						ReportItem pt = new ReportItem();
						pt.setReportName(cursor.getString(cursor
								.getColumnIndex("caption")));
						pt.setReportImage(cursor.getString(cursor
								.getColumnIndex("imgsrc")));
						pt.setReportId(cursor.getString(cursor
								.getColumnIndex("rptid")));
						rptList.add(pt);
					} while (cursor.moveToNext());
				}
			} finally {
				// Closed in finally so that a failed column read does not leave the cursor open.
				cursor.close();
			}
		}
	}
	
	/**
	 * 关闭数据库
	 */
	public void close(){
		try{
			dbHelper.close();
		} catch(Exception e){
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e) );
		}
	}
	
}
