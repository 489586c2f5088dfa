/*
 * Stores bulletin column records (id, name, server id, icon, update time, new-item count, last
 * fetch time) in a local SQLite table whose name ends with the current server id, and reads them
 * back as BulletinGroup beans. Each method builds its SQL, sets up the shared DatabaseManager with
 * a new DatabaseHelper, opens the database, and checks that the table exists before touching it.
 * Writes run inside a transaction, and every method closes the database in its finally block. Only
 * add creates the table. Exceptions are printed and written to the exception log instead of
 * reaching the caller.
 */
package com.mellavex.esenface.bulletin.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mellavex.esenface.bulletin.bean.BulletinGroup;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.dbhelper.DatabaseHelper;
import com.mellavex.esenface.util.dbhelper.DatabaseManager;
import com.mellavex.esenface.util.util.DBUtil;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.List;

public class BulletinGroupDao{
/**
 * The name is fixed when the object is built, so a later change to Constants.serverId only affects
 * new BulletinGroupDao instances. This field must stay above CTEATE_BULLETIN_GROUP: initializers
 * run in order, and if they were swapped the create statement would read tbName while it is still
 * null.
 */
public String tbName="ta_bulletingroup"+Constants.serverId;
	
	/**
	 * Column order here is the order add relies on, since its insert gives no column list. groupid
	 * is the primary key, so each table holds at most one row per group id.
	 */
	public String CTEATE_BULLETIN_GROUP =  "CREATE TABLE IF NOT EXISTS "+tbName+" (groupid varchar(50),groupname varchar(100),serverid varchar(50),groupimg integer,updatetime varchar(50),newcount integer," +
			"lastgettime varchar(50),primary key(groupid))";
 
	/**
	 * 增加布告栏目信息
	 * @param bulletingroup
	 */
	public void add(BulletinGroup bulletingroup) 
	{
		
		// The seven placeholders map by position onto the seven columns of CTEATE_BULLETIN_GROUP,
		// so adding or reordering a column means changing this statement and the argument array
		// below.
		String logSql = "insert into " + tbName + " values(?,?,?,?,?,?,?)";
		SQLiteDatabase sqlitedb = null;
		try 
		{	
			//打开数据库
			DatabaseManager.initializeInstance(new DatabaseHelper());
			// The open is paired with the closeDatabase call in the outer finally, so the
			// manager's open and close calls stay balanced on both the success and the exception
			// path.
			sqlitedb = DatabaseManager.getInstance().openDatabase();
			//如果没有表,先创建表
			if(!DBUtil.tableIsExist(sqlitedb,tbName,false)){
				// Only add creates the table. Every other method checks tableIsExist and quietly
				// does nothing, or returns an empty result, until some group has been added.
				DBUtil.createTable(CTEATE_BULLETIN_GROUP, false,sqlitedb);
			}
			
			//添加栏目信息
			sqlitedb.beginTransaction();
			try 
			{
				// A groupid already in the table breaks the primary key, so execSQL throws.
				// setTransactionSuccessful is then skipped, endTransaction rolls back, and the
				// outer catch logs the error; the existing row is left unchanged.
				sqlitedb.execSQL(logSql, new Object[]{
						bulletingroup.getGroupId(),
						bulletingroup.getGroupName(),
						bulletingroup.getServerId(),
						bulletingroup.getIcon(),
						bulletingroup.getUpdateTime(),
						bulletingroup.getNewCount(),
						bulletingroup.getLastGetTime()
				});
				sqlitedb.setTransactionSuccessful();//设置事务处理成功，不设置会自动回滚不提交
			} 
			finally 
			{
				sqlitedb.endTransaction();//处理完成
			}

		}
		catch (Exception e) 
		{
			// The caller gets no signal that the insert failed; the only trace is the exception
			// log.
			e.printStackTrace();
			//写异常日志
			LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
		}finally{
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	/**
	 * 查询布告栏目信息
	 * @return
	 */
	public List<Object> getBulletinGroupList(){
		
		String logSql = "select * from " + tbName;
		SQLiteDatabase sqlitedb = null;
		Cursor cur = null;
		List<Object> ls = new ArrayList<Object>();
		
		try {
			
			//打开数据库
			DatabaseManager.initializeInstance(new DatabaseHelper());
			sqlitedb = DatabaseManager.getInstance().openDatabase(); 
			// With no table yet, the method returns the empty list made above rather than null.
			if(DBUtil.tableIsExist(sqlitedb,tbName,false)){
				cur = sqlitedb.rawQuery(logSql, null);
				try{
					// One BulletinGroup is built per row, and the list keeps the order the query
					// returns them in. The column lookups by name do not depend on the table's
					// column order.
					while(cur.moveToNext()) 
					{
						BulletinGroup bulletingroup = new BulletinGroup();
						bulletingroup.setGroupName(cur.getString(cur.getColumnIndex("groupname")));//栏目名称
						bulletingroup.setGroupId(cur.getString(cur.getColumnIndex("groupid")));//栏目id
						bulletingroup.setServerId(cur.getString(cur.getColumnIndex("serverid")));//服务器id
						bulletingroup.setIcon(cur.getInt(cur.getColumnIndex("groupimg")));//栏目图标
						bulletingroup.setUpdateTime(cur.getString(cur.getColumnIndex("updatetime")));//本地最后更新时间
						bulletingroup.setNewCount(cur.getInt(cur.getColumnIndex("newcount")));//服务器该栏目最新的新闻总数量
						bulletingroup.setLastGetTime(cur.getString(cur.getColumnIndex("lastgettime")));//最后拉取时间
						ls.add(bulletingroup);
					}
				} finally {
					cur.close();//处理完成
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			//写异常日志
			LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
		}finally{
			DatabaseManager.getInstance().closeDatabase();
			 
		}
		return ls;
	}
	
	/**
	 * 根据id查询布告栏目信息
	 * @return
	 */
	public BulletinGroup getBulletinGroupById(String groupId){
		
		String selSql = "select * from " + tbName + " where groupid=?";
		SQLiteDatabase sqlitedb = null;
		Cursor cur = null;
		BulletinGroup bulletingroup = null;
		
		try {
			
			//打开数据库
			DatabaseManager.initializeInstance(new DatabaseHelper());
			sqlitedb = DatabaseManager.getInstance().openDatabase();
			if(DBUtil.tableIsExist(sqlitedb,tbName,false)){
				cur = sqlitedb.rawQuery(selSql, new String[]{groupId});
				 
				try {
				// Because groupid is the primary key, this loop runs at most once. If nothing
				// matches, or the table does not exist, bulletingroup stays null and null is
				// returned.
				while(cur.moveToNext()) 
				{
					bulletingroup = new BulletinGroup();
					bulletingroup.setGroupId(groupId);//栏目id
					bulletingroup.setGroupName(cur.getString(cur.getColumnIndex("groupname")));//栏目名称
					bulletingroup.setServerId(cur.getString(cur.getColumnIndex("serverid")));//服务器id
					bulletingroup.setIcon(cur.getInt(cur.getColumnIndex("groupimg")));//栏目图标
					bulletingroup.setUpdateTime(cur.getString(cur.getColumnIndex("updatetime")));//本地最后更新时间
					bulletingroup.setNewCount(cur.getInt(cur.getColumnIndex("newcount")));//服务器该栏目最新的新闻总数量
					bulletingroup.setLastGetTime(cur.getString(cur.getColumnIndex("lastgettime")));//最后拉取时间
				}
				}finally{
				cur.close();//处理完成
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			//写异常日志
			LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
		}finally{
			DatabaseManager.getInstance().closeDatabase();
			 
		}
		return bulletingroup;
	}
	
	/**
	 * 更新布告栏目的新布告总数量
	 * @param newCount
	 * @param groupId
	 */
	public void updateNewCount(int newCount,String groupId)
	{
		// If no row has this groupid, the update changes nothing and raises no error, so calling
		// it for a group that was never added is a silent no-op.
		String updateSql ="update " +tbName+ " set newcount=? where groupid=?";
		SQLiteDatabase sqlitedb = null;
		try
		{
			//打开数据库
			DatabaseManager.initializeInstance(new DatabaseHelper());
			sqlitedb = DatabaseManager.getInstance().openDatabase();
			
			if(DBUtil.tableIsExist(sqlitedb,tbName,false))
			{
				sqlitedb.beginTransaction();//启动事务
				try
				{
					//更新布告栏目的新布告总数量
					sqlitedb.execSQL(updateSql, new Object[]{newCount,groupId});
					sqlitedb.setTransactionSuccessful();//设置事务处理成功，不设置会自动回滚不提交
				}
				finally
				{
				  sqlitedb.endTransaction();//处理完成
				}
			}
			
		}catch(Exception e)
		{
			e.printStackTrace();
			//写异常日志
			LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
		}finally
		{
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	
	
	/**
	 * 更新布告栏目的最后拉取时间值
	 * @param lastGetTime
	 * @param groupId
	 */
	public void updateLastGetTime(String lastGetTime,String groupId)
	{
		String updateSql ="update " +tbName+ " set lastgettime=? where groupid=?";
		SQLiteDatabase sqlitedb = null;
		try
		{
			//打开数据库
			DatabaseManager.initializeInstance(new DatabaseHelper());
			sqlitedb = DatabaseManager.getInstance().openDatabase();
			
			if(DBUtil.tableIsExist(sqlitedb,tbName,false))
			{
				sqlitedb.beginTransaction();//启动事务
				try
				{
					//更新布告栏目的最后拉取时间
					sqlitedb.execSQL(updateSql, new Object[]{lastGetTime,groupId});
					sqlitedb.setTransactionSuccessful();//设置事务处理成功，不设置会自动回滚不提交
				}
				finally
				{
				  sqlitedb.endTransaction();//处理完成
				}
			}
			
		}catch(Exception e)
		{
			e.printStackTrace();
			//写异常日志
			LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
		}finally
		{
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	/**
	 * 更新布告的栏目信息
	 * @param bg
	 */
	public void update(final BulletinGroup bg){
		
		// lastgettime is left out on purpose here; it changes only through updateLastGetTime, so a
		// full update does not reset the fetch time.
		String updateSql ="update " +tbName+ " set groupname=?,serverid=?,groupimg=?,updatetime=?,newcount=? where groupid=?";
		SQLiteDatabase sqlitedb = null;
		// Unlike the other methods, this one catches only android.database.SQLException. Any other
		// runtime exception still passes through the finally that closes the database, and then
		// reaches the caller.
		try{
			DatabaseManager.initializeInstance(new DatabaseHelper());
			sqlitedb = DatabaseManager.getInstance().openDatabase();
			if(DBUtil.tableIsExist(sqlitedb,tbName,false))
			{
				sqlitedb.beginTransaction();//启动事务
				try{
					sqlitedb.execSQL(updateSql, new Object[]{
							bg.getGroupName(),
							bg.getServerId(),
							bg.getIcon(),
							bg.getUpdateTime(),
							bg.getNewCount(),
							bg.getGroupId()
					});
					sqlitedb.setTransactionSuccessful();//设置事务处理成功，不设置会自动回滚不提交
				}finally{
				  sqlitedb.endTransaction();//处理完成
				}
			}
			
		}catch(SQLException e){
			e.printStackTrace();
			//写异常日志
			LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
		}finally{
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	/**
	 * 根据id删除布告栏目信息
	 * @param gid
	 */
	public void delete(final String gid){
		
		String deleteSql = "delete from " + tbName + " where groupid = ?";
		SQLiteDatabase sqlitedb = null;
		
		try {
			
			//打开数据库
			DatabaseManager.initializeInstance(new DatabaseHelper());
			sqlitedb = DatabaseManager.getInstance().openDatabase();
			if(DBUtil.tableIsExist(sqlitedb,tbName,false)){
				sqlitedb.beginTransaction();
				try 
				{
					sqlitedb.execSQL(deleteSql, new String[]{gid});
					sqlitedb.setTransactionSuccessful();//设置事务处理成功，不设置会自动回滚不提交
				} finally {
					sqlitedb.endTransaction();//处理完成
				}
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
			//写异常日志
			LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
		}finally{
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	/**
	 * getBulletinGroupCount(获取栏目个数)
	 */
	public int getBulletinGroupCount(){
		String selsql = "select count(*) from " + tbName;
		SQLiteDatabase sqlitedb = null;
		Cursor cur = null;
		int count = 0;
		try {
			//打开数据库
			DatabaseManager.initializeInstance(new DatabaseHelper());
			sqlitedb = DatabaseManager.getInstance().openDatabase();
			// A missing table gives 0, the same as an empty table.
			if(DBUtil.tableIsExist(sqlitedb,tbName,false)){
				cur = sqlitedb.rawQuery(selsql, null);
				try {
					//移动记录指针
					cur.moveToFirst();
					// count(*) always returns exactly one row, so moveToFirst succeeds and column
					// 0 holds the row count.
					count= cur.getInt(0);
				} finally {
					cur.close();
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			//写异常日志
			LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
		}finally{
			DatabaseManager.getInstance().closeDatabase();
		}
		return count;
	}
}
