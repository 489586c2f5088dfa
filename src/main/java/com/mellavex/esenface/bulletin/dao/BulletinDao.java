/*
 * Stores and reads announcements, their attachments and announcement groups in SQLite tables whose
 * names end in Constants.serverId. Every public method that opens its own connection calls
 * DatabaseManager.initializeInstance and openDatabase, does its work, and calls closeDatabase in a
 * finally block. Errors are printed, logged through LogUtil and swallowed, so callers get a
 * default value such as 0 or an empty or partial list instead of an exception. Writes run in short
 * transactions, one per row in the batch inserts. Bulletins are synced by deleting and
 * re-inserting by bulletinid, groups by clearing the table and re-inserting, and reads return
 * pinned bulletins before the rest.
 */
package com.mellavex.esenface.bulletin.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mellavex.esenface.bulletin.bean.Attachment;
import com.mellavex.esenface.bulletin.bean.Bulletin;
import com.mellavex.esenface.bulletin.bean.BulletinGroup;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.dbhelper.DatabaseHelper;
import com.mellavex.esenface.util.dbhelper.DatabaseManager;
import com.mellavex.esenface.util.util.DBUtil;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.List;

public class BulletinDao {
	/**
	 * Instance field initializers read Constants.serverId once, when the DAO is constructed. The
	 * table names and every SQL string built from them stay fixed for that instance, so a DAO
	 * created before serverId changes keeps using the earlier server's tables.
	 */
	public String bulletinTbName = "ta_bulletin"+Constants.serverId;//公告
	public String bulletinAttachTbName = "ta_bulletinattach"+Constants.serverId;//公告-附件
	//创建公告表
	public String CREATE_TB_BULLETIN = "CREATE TABLE IF NOT EXISTS "+bulletinTbName+
			"(bulletinid,title,content,contenttype,"+
			"ontop,ontoptime,publishtime,publisher,groupid,serverid,isread,"+
			"primary key(bulletinid))";
	//创建附件表
		public String CREATE_TB_BULLETINATTACH = "CREATE TABLE IF NOT EXISTS "+bulletinAttachTbName+
				" (attachmentid,filename,bulletinid,primary key(attachmentid))";
	/**
	 * Unlike the bulletin tables, the group table has only one layout: a local autoincrement id
	 * followed by five columns, which INSERT_BULLETINGROUP fills positionally.
	 */
	public String ta_bulletingroup = "ta_bulletingroup"+Constants.serverId;//公告分组表
	//创建公告分组表 (本地id自增)
	public String CTEATE_TA_BULLETINGROUP = "CREATE TABLE IF NOT EXISTS "+ta_bulletingroup+
			"(id integer primary key autoincrement,groupid,groupname,serverid,groupimg,updatetime)";
	//创建表  (本地id自增)
		public String CREATE_TA_BULLETIN = "CREATE TABLE IF NOT EXISTS "+bulletinTbName+
				"(id integer primary key autoincrement,title,content,contenttype,"+
				"ontop,ontoptime,publishtime,publisher,groupid,serverid,bulletinid,isread)";
		//附件表 (本地id自增)
		public String CREATE_TA_BULLETINATTACH = "CREATE TABLE IF NOT EXISTS "+bulletinAttachTbName+" (id integer primary key autoincrement,"+
				"bulletinid,attachmentid,filename)";
		public String DELETE_TA_BULLETINGROUP = "delete * from " + ta_bulletingroup;

		//公告分组信息
		public String SELECT_BULLETINGROUP = "select * from "+ta_bulletingroup;
		//查询公告分组信息按时间降序
		public String SELECT_BULLETINGROUP_ORDER_BY_UPDATETIME = "SELECT  *   FROM "+ta_bulletingroup+"  order by datetime(updatetime) desc  ";
		//插入公告分组
		public String INSERT_BULLETINGROUP = "insert into "+ta_bulletingroup+" values(null,?,?,?,?,?)";
		//根据title(标题)查询公告
		public String SELECT_BULLETIN_BY_TITLE = "select * from "+bulletinTbName+" where title=?";
		//根据id信息
		public String SELECT_BULLETIN_BY_ID = "select * from "+bulletinTbName+" where bulletinid=?";
		//根据groupid查询，按发布时间降序
		public String SELECT_BULLETINS_BY_GROUPID = "select * from "+bulletinTbName+" where groupid=? order by datetime(publishtime) desc";
		//按title删除公告表数据
		public String DELETE_BULLETIN_BY_TITLE = "delete from "+bulletinTbName+" where title=?";
		//按指定id删除公告表数据
		public String DELETE_BULLETIN_BY_ID = "delete from "+bulletinTbName+" where bulletinid=?";
		//插入公告数据
		public String INSERT_BULLETIN = "insert into "+bulletinTbName+" (title,content,contenttype,ontop,ontoptime,publishtime,publisher,groupid,serverid,bulletinid,isread) values(?,?,?,?,?,?,?,?,?,?,?)";
		//插入公告-附件数据
		public String INSERT_BULLETINATTACH = "insert into "+bulletinAttachTbName+" (bulletinid,attachmentid,filename) values(?,?,?)";
		//查询相对应的公告-附件
		public String SELECT_BULLETINATTACH_BY_ID = "select * from "+bulletinAttachTbName+" where bulletinid = ?";
		//修改公告阅读状态
		public String UPDATE_BULLETIN_READ_STATE = "update "+bulletinTbName + " set isread =? where bulletinid =?";
	
	/**
	 * 单个添加bulletin
	 * @param bulletin
	 */
	public void add(Bulletin bulletin){
		// Values follow the named columns (bulletinid first). Both bulletin CREATE statements use
		// the same table name with IF NOT EXISTS; naming the columns lets this insert fit either
		// layout.
		String insertSql = "insert into "+bulletinTbName+" (bulletinid,title,content,contenttype,ontop,ontoptime,publishtime,publisher,groupid,serverid,isread) values(?,?,?,?,?,?,?,?,?,?,?)";
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			// The table is created only when it is missing. If insertBulletin already created the
			// autoincrement layout, that layout stays and the named-column insert below still fits
			// it.
			if (!DBUtil.tableIsExist(db, bulletinTbName, false)) {//不存在表，创建表
				DBUtil.createTable(CREATE_TB_BULLETIN, false, db);
			}
			db.beginTransaction();
			try {
				// Under the bulletinid primary-key layout, a second add with the same id fails
				// this insert. The inner finally then ends the transaction without marking it
				// successful, so the insert is rolled back, and the outer catch only logs the
				// error.
				db.execSQL(insertSql,new Object[]{									
						bulletin.getBulletinId(),//id
						bulletin.getTitle(),//title
						bulletin.getContent(),//content
						bulletin.getContentType(),//contenttype
						bulletin.getOnTop(),//ontop
						bulletin.getOnTopTime(),//ontoptime
						bulletin.getPublishTime(),//publishtime
						bulletin.getPublisher(),//publisher
						bulletin.getGroupId(),//groupid
						Constants.serverId,//serverid
						bulletin.getIsRead()
				});
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			LogUtil.addExceptionLog(ex.getMessage(), Util.getStackTrace(ex));
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	/**
	 * 通过bulletinId(id) 删除表数据
	 * @param bulletinId
	 */
    public void deleteOldBulletin(String bulletinId) {
	    	String selectSql = "select * from "+bulletinTbName+" where bulletinid=?";
	    	String deleteSql = "delete from "+bulletinTbName+" where bulletinid=?";
	    	try {
	    		DatabaseManager.initializeInstance(new DatabaseHelper());
	    		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
	    		// Without a table the method does nothing. With a table, the count check only
	    		// decides whether a delete transaction is opened at all.
	    		if (DBUtil.tableIsExist(db, bulletinTbName, false)) {
		    		Cursor cursor = db.rawQuery(selectSql, new String[]{bulletinId});
		    		try {
		    			if (cursor.getCount() != 0) {
		    				db.beginTransaction();
		    				try {
		    					db.execSQL(deleteSql, new String[]{bulletinId});
		    					db.setTransactionSuccessful();
		    				} finally {
		    					db.endTransaction();
		    				}
		    			}
					} finally {
						cursor.close();
					}
	    			    		
	    		}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
			}finally {
				DatabaseManager.getInstance().closeDatabase();
			}
	    	
	}
    
    
    /**
    * 根据id更新公告内容
    * @param bulletinId
    * @param content
    */
   public void updateContentById(String bulletinId, String content) {
   	String updateSql = "update "+bulletinTbName+" set content=? where bulletinid=?";
       try {
       	DatabaseManager.initializeInstance(new DatabaseHelper());
       	SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
       	// Nothing happens when the table is missing. An unknown bulletinId updates zero rows and
       	// raises no error.
       	if (DBUtil.tableIsExist(db, bulletinTbName, false)) {
       		db.beginTransaction();
       		try {
       			db.execSQL(updateSql, new Object[]{content,bulletinId});
       			db.setTransactionSuccessful();
       		} finally {
       			db.endTransaction();
       		}
       	}
       } catch (Exception ex) {
       	ex.printStackTrace();
       	LogUtil.addExceptionLog(ex.getMessage(), Util.getStackTrace(ex));
       } finally {
       	DatabaseManager.getInstance().closeDatabase();
       }
   }
   
   
   
   
	
	/**
	 * 单个插入Attach
	 * @param attach
	 */
	public void addBulletinAttach(Attachment attach){
		// Columns are named in the insert: attachmentid, filename, bulletinid.
		// CREATE_TA_BULLETINATTACH adds an id and orders the columns differently; naming them
		// lets the insert fit either schema.
		String insertSql = "insert into "+bulletinAttachTbName+" (attachmentid,filename,bulletinid) values(?,?,?)";
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			// The attachment table is created with attachmentid as primary key only when no table
			// exists, so repeating an attachmentid fails the insert and the failure is just
			// logged.
			if (!DBUtil.tableIsExist(db, bulletinAttachTbName, false)) {//不存在表，创建表
				DBUtil.createTable(CREATE_TB_BULLETINATTACH, false, db);
			}
			db.beginTransaction();
			try {
				db.execSQL(insertSql,new Object[]{
						attach.getAttachmentId(),//attachmentid
						attach.getFileName(),//filename
						attach.getBulletinId(),//bulletinid
				});
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			LogUtil.addExceptionLog(ex.getMessage(), Util.getStackTrace(ex));
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	/**
	 * 通过组Id查询对应组的未读公告个数
	 * @param groupId
	 * @param isread 已读:1 ; 未读:0
	 * @return
	 */
	public int getUnReadBulletinCountByGid(String groupId, int isread) {
		int mCount = 0;
		// LIKE with wildcards matches isread as text. For example, isread=1 binds "%1%", which
		// counts rows whose isread is 1, and it would also count any stored value containing the
		// digit 1.
		String selectSql = "select count(*) from "+bulletinTbName+" where isread like ? and groupid=?";
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			if (DBUtil.tableIsExist(db, bulletinTbName, false)) {
				Cursor cursor = null;
				try {
					cursor = db.rawQuery(selectSql, new String[]{"%"+isread+"%",groupId});
					// count(*) always returns exactly one row, so the count becomes 0 when nothing
					// matches. mCount also stays 0 when the table is missing or the query throws.
					if (cursor.moveToNext()) {
						mCount = cursor.getInt(0);
					}
				} finally {
					cursor.close();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LogUtil.addExceptionLog(ex.getMessage(), Util.getStackTrace(ex));
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return mCount;
	}
	/**
	 * 公告阅读记录：修改阅读状态(已读:1)
	 * @param bulletinid
	 */
	public void setReadBulletin(String bulletinid){
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			// Sets isread to 1 (read). Calling it again is harmless, and an unknown id matches no
			// row.
			if(DBUtil.tableIsExist(db, bulletinTbName, false)){
				db.beginTransaction();
				try {
					db.execSQL(UPDATE_BULLETIN_READ_STATE, new Object[]{
							1,//isread
							bulletinid
					});
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LogUtil.addExceptionLog(ex.getMessage(), Util.getStackTrace(ex));
		}finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	/**
	 * 公告附件信息更新
	 * @param dataList 
	 */
	public void insertBulletinAttach(List<Attachment> dataList) {
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			// This layout is id, bulletinid, attachmentid, filename. INSERT_BULLETINATTACH names
			// bulletinid, attachmentid, filename and binds them in that order.
			db.execSQL(CREATE_TA_BULLETINATTACH);
				Attachment attach;
				int size = dataList.size();
				// Each attachment is committed in its own transaction. If item k throws, items
				// before it stay stored, and the catch below skips the rest. Nothing removes
				// earlier rows, so repeated syncs add duplicate rows under the autoincrement
				// layout.
				for (int i = 0; i < size; i++) {
					attach = dataList.get(i);
					db.beginTransaction();
					try {
						db.execSQL(INSERT_BULLETINATTACH, new Object[] {
								
								attach.getBulletinId(),
								attach.getAttachmentId(),
								attach.getFileName()
						});
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	
	
	
	
	
	
	
	
	/**
	 * 公告信息更新
	 * @param dataList 
	 */
	public void insertBulletin(List<Bulletin> dataList) {
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			// Creates the 12-column layout with a local autoincrement id. INSERT_BULLETIN names its
			// 11 columns, bulletinid tenth, so it fits either layout.
			db.execSQL(CREATE_TA_BULLETIN);
				Bulletin bulletin;
				int size = dataList.size();
				// Each bulletin is processed in turn: its old row is removed by bulletinid, then
				// it is inserted in a separate transaction. Rows committed before a failing item
				// remain.
				for (int i = 0; i < size; i++) {
					bulletin = dataList.get(i);
					String title = bulletin.getTitle();
					// The autoincrement layout does not make bulletinid unique. Deleting first is
					// what keeps one row per bulletinid when the same bulletin arrives again in a
					// later sync.
					deleteSameBulletin(db, bulletin.getBulletinId());//已id为标准
					db.beginTransaction();
					try {
						db.execSQL(INSERT_BULLETIN, new Object[] {
								title,//title
								bulletin.getContent(),//content
								bulletin.getContentType(),//contenttype
								bulletin.getOnTop(),//ontop
								bulletin.getOnTopTime(),//ontoptime
								bulletin.getPublishTime(),//publishtime
								bulletin.getPublisher(),//publisher
								bulletin.getGroupId(),//groupid
								Constants.serverId,//serverid
								
								bulletin.getBulletinId(),//bulletinid
								bulletin.getIsRead()
						});
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	 /**
	   * 删除已存在的相同id的数据
	   * @param bulletinid 
	   */
	private void deleteSameBulletin(SQLiteDatabase db,String bulletinid) {
		// Works on the caller's open connection and neither opens nor closes the database. Its own
		// errors are logged and swallowed, so the caller goes on to the insert either way.
		Cursor selectCs = null;
		try {
			//先按id查询(SELECT_BULLETIN_BY_ID)
			selectCs = db.rawQuery(SELECT_BULLETIN_BY_ID, new String[] { bulletinid });
			// A non-zero cursor count means at least one row has this id. All matching rows are
			// removed by the single delete.
			if (selectCs.getCount() != 0) {
				//存在相同的数据就要删除(DELETE_BULLETIN_BY_ID)
				db.beginTransaction();
				try {
					db.execSQL(DELETE_BULLETIN_BY_ID, new String[] { bulletinid });
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			if (selectCs!=null) {
				selectCs.close();
			}
		}
		
	}
	
	
	/**
	   * 判断是否存在相同title的数据
	   * @param title 
	   */
	public void ifHasSameBulletin(SQLiteDatabase db,String title) {
		// Uses the caller's connection. It deletes every row with an equal title without its own
		// transaction, so it joins whatever transaction the caller holds.
		Cursor selectCs = null;
		try {
			//先按标题查询(SELECT_BULLETIN_BY_TITLE)
			selectCs = db.rawQuery(SELECT_BULLETIN_BY_TITLE, new String[] { title });
			// getCount runs the query. Comparing with 0 lets the method skip the delete when no
			// title matches.
			if (selectCs.getCount() != 0) {
				//存在相同的数据就要删除(DELETE_BULLETIN_BY_TITLE)
				db.execSQL(DELETE_BULLETIN_BY_TITLE, new String[] { title });
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			if (selectCs!=null) {
				selectCs.close();
			}
		}
		
	}
	/**
	 * 查询指定分组信息
	 * @param groupId
	 * @return
	 */
	public List<Object> getBulletinByGroupIdFromTA(String groupId) {
		List<Object> list = new ArrayList<Object>();
		// These local queries shadow the SQL fields and add an ontop filter. Pinned rows are
		// ordered by ontoptime and unpinned rows by publishtime, both newest first.
		String SELECT_BULLETINS_BY_GROUPID_WITH_TOP = "select * from "+bulletinTbName+" where groupid=? and ontop=? order by datetime(ontoptime) desc";
		String SELECT_BULLETINS_BY_GROUPID = "select * from "+bulletinTbName+" where groupid=? and ontop=? order by datetime(publishtime) desc";
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			if (DBUtil.tableIsExist(db, bulletinTbName, false)) 
			{
				// Pinned rows are appended first and unpinned rows after them, so the list is
				// ordered pinned-then-rest. Rows whose ontop text is neither "true" nor "false"
				// appear in neither query.
				selectBulletinData(SELECT_BULLETINS_BY_GROUPID_WITH_TOP, db, groupId,"true",list);
				selectBulletinData(SELECT_BULLETINS_BY_GROUPID, db, groupId,"false",list);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		
		return list;
	}
	/**
	 * 通过groupid查询对应公告的个数
	 * @param groupId
	 * @return
	 */
	public int getBulletinCountByGroupIdFromTA(String groupId){
		int mCount = 0;
		// count(*) yields one row even for an unknown group, so the result is 0 then. It is also 0
		// when the table is missing or the query fails.
		String SELECT_BULLETINS_COUNT = "select count(*) from "+bulletinTbName+" where groupid=?";
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			if (DBUtil.tableIsExist(db, bulletinTbName, false)) {
				Cursor cursor = null;
				try {
					cursor = db.rawQuery(SELECT_BULLETINS_COUNT, new String[]{groupId});
					if (cursor.moveToNext()) {
						mCount = cursor.getInt(0);
					}
				} finally {
					cursor.close();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LogUtil.addExceptionLog(ex.getMessage(), Util.getStackTrace(ex));
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return mCount;
	}
	
	/**
	 * 查询对应内容
	 * @param sql
	 * @param db
	 * @param groupId
	 * @param ontop
	 * @param list
	 */
	private void selectBulletinData(String sql,SQLiteDatabase db,String groupId,String ontop,List<Object> list){
		// An empty or null groupId adds nothing, leaving the list unchanged rather than matching
		// every group.
		if(!Util.isNullOrEmpty(groupId)){
			Cursor cursor = null;
			Bulletin ba;
			try {
				// The ontop filter is bound as the text "true" or "false", so it matches only rows
				// stored with exactly those strings.
				cursor = db.rawQuery(sql, new String[]{groupId,ontop});
				// Columns are looked up by name with getColumnIndex, so the mapping works for both
				// bulletin layouts, whose column orders differ.
				while(cursor.moveToNext()){
					ba = new Bulletin();
					ba.setTitle(cursor.getString(cursor.getColumnIndex("title")));//title
					ba.setContent(cursor.getString(cursor.getColumnIndex("content")));//content
					ba.setPublisher(cursor.getString(cursor.getColumnIndex("publisher")));//publisher
					ba.setPublishTime(cursor.getString(cursor.getColumnIndex("publishtime")));//publishtime
					ba.setBulletinId(cursor.getString(cursor.getColumnIndex("bulletinid")));//id
					ba.setContentType(cursor.getString(cursor.getColumnIndex("contenttype")));//contenttype
					ba.setOnTop(cursor.getString(cursor.getColumnIndex("ontop")));//ontop
					ba.setOnTopTime(cursor.getString(cursor.getColumnIndex("ontoptime")));//ontoptime
					ba.setGroupId(cursor.getString(cursor.getColumnIndex("groupid")));//groupid
					ba.setServerId(cursor.getString(cursor.getColumnIndex("serverid")));//serverid
					// Only isread is read as an int. Every other column, including ontop, is
					// copied as a string.
					ba.setIsRead(cursor.getInt(cursor.getColumnIndex("isread")));
					list.add(ba);
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
			}finally{
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}
	
	
	
	
	
	/**
	 * 建立公告分组TA表
	 * @param db
	 * @param tb_name
	 */
	public void createBulletinGroupTA(SQLiteDatabase db, String tb_name) {
		// The table is cleared before the CREATE IF NOT EXISTS statement, so each
		// insertBulletinGroup call starts from an emptied table. A failure in the create is logged
		// and not rethrown.
		DBUtil.clearTableData(tb_name, false, db);
		try {
			db.execSQL(CTEATE_TA_BULLETINGROUP);
		} catch (SQLException ex) {
			ex.printStackTrace();
			LogUtil.addExceptionLog(ex.getMessage(), Util.getStackTrace(ex));
		}
	}
	/**
	 * 公告分组信息更新
	 * @param grouplist 
	 */
	public void insertBulletinGroup(List<Object> grouplist) {
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			// Clearing first makes the incoming list the whole set of groups instead of adding to
			// the old rows.
			createBulletinGroupTA(db, ta_bulletingroup);
			BulletinGroup bl;
			int size = grouplist.size();
			for (int i = 0,m=size; i < m; i++) {
				// The cast requires every element to be a BulletinGroup. Any other type throws,
				// which stops the loop, and groups inserted before it stay committed.
				bl = (BulletinGroup) grouplist.get(i);
				db.beginTransaction();
				try {
					// The leading null in INSERT_BULLETINGROUP lets SQLite assign the
					// autoincrement id. groupimg is always stored as an empty string, and bind
					// order must match the column order of CTEATE_TA_BULLETINGROUP.
					db.execSQL(INSERT_BULLETINGROUP, new String[] { 
							bl.getGroupId(),
							bl.getGroupName(),
							bl.getServerId(),
							"",
							bl.getUpdateTime()
							});
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	/**
	 * 查询对应公告的附件
	 * @param bulletinid
	 * @return
	 */
	public List<Object> getAttachments(String bulletinid){
		List<Object> list = new ArrayList<Object>();
		DatabaseManager.initializeInstance(new DatabaseHelper());
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			if (DBUtil.tableIsExist(db, bulletinAttachTbName, false)) {
				Attachment attach ;
				//按id查询
				Cursor cursor = db.rawQuery(SELECT_BULLETINATTACH_BY_ID, new String[]{bulletinid});
				try  {
					if(cursor.getCount() != 0){
						while (cursor.moveToNext()) {
							attach = new Attachment();
							attach.setAttachmentId(
									cursor.getString(cursor.getColumnIndex("attachmentid")));
							attach.setFileName(
									cursor.getString(cursor.getColumnIndex("filename")));
		    				// The flag is filled from the filename column as well, so flag and
		    				// file name carry the same value.
		    				attach.setFlag(
		    						cursor.getString(cursor.getColumnIndex("filename")));
							list.add(attach);
						}
					}
				} finally {
					cursor.close();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LogUtil.addExceptionLog(ex.getMessage(), Util.getStackTrace(ex));
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return list;
	}
	
	
	public List<Object> getBulletinGroupFromTA(int[] icons){
		List<Object> menuList = new ArrayList<Object>();
		BulletinGroup group = null;
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			if (DBUtil.tableIsExist(db, ta_bulletingroup, false)) {
				
				// Rows come back in table order. SELECT_BULLETINGROUP_ORDER_BY_UPDATETIME is not
				// used here.
				Cursor cursor = db.rawQuery(SELECT_BULLETINGROUP, null);
				try {
					while (cursor.moveToNext()) {
						group = new BulletinGroup();
						group.setGroupName(
								cursor.getString(cursor.getColumnIndex("groupname")));
						//多个icon轮着循环
						int icon_count = icons.length;
						// Icons are assigned round-robin by list position. For example, with 3
						// icons the fifth group (index 4) gets icons[4 % 3] = icons[1]. With an
						// empty array, the modulo by zero throws ArithmeticException, which is
						// caught and logged, and an empty list is returned.
						group.setIcon(icons[menuList.size()%icon_count]);
						group.setGroupId(
								cursor.getString(cursor.getColumnIndex("groupid")));
						menuList.add(group);
					}
				} finally {
					cursor.close();
				}
			}
			// Returning inside try still runs the finally block, so the database is closed on this
			// path too.
			return menuList;
		} catch (Exception ex) {
			ex.printStackTrace();
			LogUtil.addExceptionLog(ex.getMessage(), Util.getStackTrace(ex));
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return menuList;
	}
	
}
