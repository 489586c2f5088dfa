/*
 * Stores forum topics and their attachments in two SQLite tables whose names end in
 * Constants.serverId, so each server id gets its own pair of tables. Every method opens the
 * database through DatabaseManager, does one query or write, and closes it in a finally block, so
 * each exit path releases the connection. Writes run inside a transaction that is marked
 * successful only after execSQL returns; if execSQL throws, endTransaction rolls the change back.
 * Exceptions never reach the caller: they are printed and logged, and the method returns its
 * default (nothing, null, an empty or partial list, or 0).
 */
package com.mellavex.esenface.bbs.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellavex.esenface.bbs.bean.AttachmentFile;
import com.mellavex.esenface.bbs.bean.BBSTopic;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.dbhelper.DatabaseHelper;
import com.mellavex.esenface.util.dbhelper.DatabaseManager;
import com.mellavex.esenface.util.util.DBUtil;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * TA_BBS表的数据库访问类
 */
public class TopicDao {

    /**
     * Static, unlike tbName, so the attachment table name is fixed once when the class loads.
     */
    public static String attachTbName = "ta_bbsattach" + Constants.serverId;

    public String tbName = "ta_bbs" + Constants.serverId;
    /**
     * Columns are declared without types, and topicid is the primary key, so a second row with the
     * same topicid is rejected.
     */
    public String createTbSql = "CREATE TABLE IF NOT EXISTS "
	    + tbName
	    + "(topicid,name,ontop,ontopchangetime,authorid,authorname,replycount,browsecount,content,createtime,recentlyreplaytime,recentlyreplyname,recentlyreplyid,uploadcount,groupid,serverid,primary key(topicid))";

    /**
     * attachmentid is the primary key; topicid links each attachment row to a topic row.
     */
    public String createAttachTbSql = "CREATE TABLE IF NOT EXISTS " + attachTbName
	    + " (attachmentid,filename,filesize,topicid,primary key(attachmentid))";

    /**
     * 添加。
     * 
     * @param topic
     */
    public void add(BBSTopic topic) {
	// The sixteen placeholders match the sixteen columns of createTbSql by position, so the bind
	// array below must keep that exact order.
	String sql = "insert into " + tbName + " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	SQLiteDatabase sqlitedb = null;
	try {
	    DatabaseManager.initializeInstance(new DatabaseHelper());
	    sqlitedb = DatabaseManager.getInstance().openDatabase();

	    // The table is created on first insert; the read methods below instead skip their query
	    // when it is absent.
	    if (!DBUtil.tableIsExist(sqlitedb, tbName, false)) {
		// 创建表
		DBUtil.createTable(createTbSql, false, sqlitedb);
	    }

	    // 插入新记录
	    sqlitedb.beginTransaction();
	    try {
		// Inserting a topicid that already exists breaks the primary key and throws; the catch
		// logs it and the existing row stays unchanged.
		sqlitedb.execSQL(sql, new Object[] { topic.getTopicId(), topic.getName(), topic.getOntop(),
			topic.getOnTopChangeTime(), topic.getAuthorid(), topic.getAuthorname(),
			topic.getReplycount(), topic.getBrowsecount(), topic.getContent(), topic.getCreatetime(),
			topic.getRecentlyreplaytime(), topic.getRecentlyreplyname(), topic.getRecentlyreplyid(),
			topic.getUploadcount(), topic.getGroupid(), topic.getServerid() });
		// Without this call endTransaction would roll the insert back.
		sqlitedb.setTransactionSuccessful();
	    } finally {
		sqlitedb.endTransaction();
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	    LogUtil.addExceptionLog(ex.getMessage(), Util.getStackTrace(ex));
	} finally {
	    DatabaseManager.getInstance().closeDatabase();
	}
    }

    /**
     * 删除旧的没用的帖子。
     * 
     * @param topicId
     */
    public void deleteOldTopic(String topicId) {
	// The select only checks whether the row exists; sql2 does the removal.
	String sql1 = "select * from " + tbName + " where topicid=?";
	String sql2 = "delete from " + tbName + " where topicid=?";
	SQLiteDatabase sqlitedb = null;
	try {
	    DatabaseManager.initializeInstance(new DatabaseHelper());
	    sqlitedb = DatabaseManager.getInstance().openDatabase();

	    // With no table there is nothing to delete, so the method just closes the database.
	    if (DBUtil.tableIsExist(sqlitedb, tbName, false)) {
		Cursor cursor = sqlitedb.rawQuery(sql1, new String[] { topicId });
		try {
		    // Deletes only when at least one matching row is found; an unknown topicId leaves the
		    // table as it is.
		    if (cursor.getCount() != 0) {
			sqlitedb.execSQL(sql2, new String[] { topicId });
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
    }

    /**
     * 根据版块ID查询该版块下所有的帖子
     * 
     * @param groupId
     * @return
     */
    public List<Object> getTopicListByGroupId(String groupId) {
	// Sorts pinned topics first by ontop descending, then by last reply time newest first.
	// datetime() returns NULL for text it cannot parse, and SQLite puts NULLs last in a descending
	// sort, so a topic with time "2020-01-02 10:00:00" comes before one with "2020-01-01
	// 09:00:00", and both come before one whose time is empty.
	String sql = "select * from " + tbName
		+ " where groupid = ? order by ontop desc, datetime(recentlyreplaytime) desc";
	// Returned as List<Object>, but each element added here is a BBSTopic; the list stays empty if
	// the table is missing or an error occurs.
	List<Object> value = new ArrayList<Object>();
	SQLiteDatabase sqlitedb = null;
	try {
	    DatabaseManager.initializeInstance(new DatabaseHelper());
	    sqlitedb = DatabaseManager.getInstance().openDatabase();
	    if (DBUtil.tableIsExist(sqlitedb, tbName, false)) {
		Cursor cursor = sqlitedb.rawQuery(sql, new String[] { groupId });
		try {
		    while (cursor.moveToNext()) {
			// Copies each column by name except ontopchangetime and serverid, which stay unset on
			// the returned objects.
			BBSTopic topic = new BBSTopic();
			topic.setTopicId(cursor.getString(cursor.getColumnIndex("topicid")));
			topic.setName(cursor.getString(cursor.getColumnIndex("name")));
			topic.setAuthorname(cursor.getString(cursor.getColumnIndex("authorname")));
			topic.setAuthorid(cursor.getString(cursor.getColumnIndex("authorid")));
			topic.setCreatetime(cursor.getString(cursor.getColumnIndex("createtime")));
			topic.setOntop(cursor.getString(cursor.getColumnIndex("ontop")));
			topic.setReplycount(cursor.getString(cursor.getColumnIndex("replycount")));
			topic.setBrowsecount(cursor.getString(cursor.getColumnIndex("browsecount")));
			topic.setRecentlyreplaytime(cursor.getString(cursor.getColumnIndex("recentlyreplaytime")));
			topic.setRecentlyreplyname(cursor.getString(cursor.getColumnIndex("recentlyreplyname")));
			topic.setRecentlyreplyid(cursor.getString(cursor.getColumnIndex("recentlyreplyid")));
			topic.setUploadcount(cursor.getString(cursor.getColumnIndex("uploadcount")));
			topic.setGroupid(cursor.getString(cursor.getColumnIndex("groupid")));
			topic.setContent(cursor.getString(cursor.getColumnIndex("content")));
			value.add(topic);
		    }
		} finally {
		    // and close the cursor
		    cursor.close();
		}
	    }

	} catch (Exception ex) {
	    ex.printStackTrace();
	    LogUtil.addExceptionLog(ex.getMessage(), Util.getStackTrace(ex));
	} finally {
	    DatabaseManager.getInstance().closeDatabase();
	}

	// If an exception stops the loop, the topics read before it are still returned.
	return value;
    }

    /**
     * 更新topic
     * 
     * @param topic
     */
    public void update(BBSTopic topic) {
	// Only the counters, content, last-reply fields and upload count change; name, author, ontop
	// and groupid keep their stored values.
	String sql = "update " + tbName
		+ " set replycount=?,browsecount=?,content=?,recentlyreplaytime=?,recentlyreplyname=?,recentlyreplyid=?,uploadcount=? where topicId=?";

	SQLiteDatabase sqlitedb = null;
	try {
	    DatabaseManager.initializeInstance(new DatabaseHelper());
	    sqlitedb = DatabaseManager.getInstance().openDatabase();

	    // With no table the update is skipped silently, and a topicId with no matching row updates
	    // zero rows without error.
	    if (DBUtil.tableIsExist(sqlitedb, tbName, false)) {
		sqlitedb.beginTransaction();
		try {
		    sqlitedb.execSQL(sql,
			    new Object[] { topic.getReplycount(), topic.getBrowsecount(), topic.getContent(),
				    topic.getRecentlyreplaytime(), topic.getRecentlyreplyname(),
				    topic.getRecentlyreplyid(), topic.getUploadcount(), topic.getTopicId() });
		    sqlitedb.setTransactionSuccessful();
		} finally {
		    sqlitedb.endTransaction();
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
     * 通过TopicId从数据库中查询帖子信息
     * 
     * @param topicId
     * @return
     */
    public BBSTopic getTopicById(String topicId) {
	// topicid is the primary key, so this matches at most one row.
	String sql = "select * from " + tbName + " where topicid=?";
	BBSTopic topic = null;
	SQLiteDatabase sqlitedb = null;
	try {
	    DatabaseManager.initializeInstance(new DatabaseHelper());
	    sqlitedb = DatabaseManager.getInstance().openDatabase();
	    if (DBUtil.tableIsExist(sqlitedb, tbName, false)) {
		Cursor cursor = sqlitedb.rawQuery(sql, new String[] { topicId });
		try {
		    // The loop runs at most once; with no row, topic stays null and the method returns
		    // null.
		    while (cursor.moveToNext()) {
			topic = new BBSTopic();
			// The id is taken from the argument rather than the cursor; they are equal because the
			// query matched on it.
			topic.setTopicId(topicId);
			topic.setName(cursor.getString(cursor.getColumnIndex("name")));
			topic.setAuthorname(cursor.getString(cursor.getColumnIndex("authorname")));
			topic.setAuthorid(cursor.getString(cursor.getColumnIndex("authorid")));
			topic.setCreatetime(cursor.getString(cursor.getColumnIndex("createtime")));
			topic.setOntop(cursor.getString(cursor.getColumnIndex("ontop")));
			topic.setReplycount(cursor.getString(cursor.getColumnIndex("replycount")));
			topic.setBrowsecount(cursor.getString(cursor.getColumnIndex("browsecount")));
			topic.setRecentlyreplaytime(cursor.getString(cursor.getColumnIndex("recentlyreplaytime")));
			topic.setRecentlyreplyname(cursor.getString(cursor.getColumnIndex("recentlyreplyname")));
			topic.setRecentlyreplyid(cursor.getString(cursor.getColumnIndex("recentlyreplyid")));
			topic.setUploadcount(cursor.getString(cursor.getColumnIndex("uploadcount")));
			topic.setGroupid(cursor.getString(cursor.getColumnIndex("groupid")));
			topic.setContent(cursor.getString(cursor.getColumnIndex("content")));
		    }
		} finally {
		    // and close the cursor
		    cursor.close();
		}
	    }

	} catch (Exception ex) {
	    ex.printStackTrace();
	    LogUtil.addExceptionLog(ex.getMessage(), Util.getStackTrace(ex));
	} finally {
	    DatabaseManager.getInstance().closeDatabase();
	}
	// Null means no such topic, no table, or a caught error.
	return topic;
    }

    /**
     * 添加帖子下面的附件
     * 
     * @param attach
     */
    public void addTopicAttach(AttachmentFile attach) {

	// The four placeholders fill attachmentid, filename, filesize and topicid in table order.
	String sql = "insert into " + attachTbName + " values(?,?,?,?)";
	SQLiteDatabase sqlitedb = null;
	try {
	    DatabaseManager.initializeInstance(new DatabaseHelper());
	    sqlitedb = DatabaseManager.getInstance().openDatabase();

	    // Like add, this creates the attachment table the first time an attachment is stored.
	    if (!DBUtil.tableIsExist(sqlitedb, attachTbName, false)) {
		// 创建表
		DBUtil.createTable(createAttachTbSql, false, sqlitedb);
	    }

	    // 插入新记录
	    sqlitedb.beginTransaction();
	    try {
		sqlitedb.execSQL(sql,
			new Object[] { attach.getAttachmentid(), attach.getFilename(), attach.getFilename(),
				attach.getBbsid() });
		sqlitedb.setTransactionSuccessful();
	    } finally {
		sqlitedb.endTransaction();
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	    LogUtil.addExceptionLog(ex.getMessage(), Util.getStackTrace(ex));
	} finally {
	    DatabaseManager.getInstance().closeDatabase();
	}
    }

    /**
     * 获得帖子下面的附件信息
     * 
     * @param topicId
     * @return
     */
    public List<AttachmentFile> getTopicAttachmentList(String topicId) {
	// Unlike the topic reads, this runs without checking that the table exists; if the query
	// throws, the catch logs it and the empty list is returned.
	String sql = "select * from " + attachTbName + " where topicid = ?";
	List<AttachmentFile> attachList = new ArrayList<AttachmentFile>();
	SQLiteDatabase sqlitedb = null;
	try {
	    DatabaseManager.initializeInstance(new DatabaseHelper());
	    sqlitedb = DatabaseManager.getInstance().openDatabase();
	    Cursor cursor = sqlitedb.rawQuery(sql, new String[] { topicId });
	    try {
		while (cursor.moveToNext()) {
		    AttachmentFile attach = new AttachmentFile();
		    attach.setAttachmentid(cursor.getString(cursor.getColumnIndex("attachmentid")));
		    attach.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
		    // The topicid column is stored into the bean's bbsid field, the same field
		    // addTopicAttach reads when inserting.
		    attach.setBbsid(cursor.getString(cursor.getColumnIndex("topicid")));
		    attachList.add(attach);
		}
	    } finally {
		// and close the cursor
		cursor.close();
	    }

	} catch (Exception ex) {
	    ex.printStackTrace();
	    LogUtil.addExceptionLog(ex.getMessage(), Util.getStackTrace(ex));
	} finally {
	    DatabaseManager.getInstance().closeDatabase();
	}
	return attachList;
    }

    /**
     * 更新帖子的回复数量
     * 
     * @param topicReplyCount
     * @param topicId
     */
    public void updateReplyCountByTopicId(int topicReplyCount, String topicId) {
	// No table check here; if the table is missing, execSQL throws and the error is only logged.
	String sql = "update " + tbName + " set replycount=? where topicid=?";
	SQLiteDatabase sqlitedb = null;
	try {
	    DatabaseManager.initializeInstance(new DatabaseHelper());
	    sqlitedb = DatabaseManager.getInstance().openDatabase();
	    // A single-statement transaction, kept so this method follows the same commit-or-roll-back
	    // pattern as the other writes.
	    sqlitedb.beginTransaction();
	    try {
		sqlitedb.execSQL(sql, new Object[] { topicReplyCount, topicId });
		sqlitedb.setTransactionSuccessful();
	    } finally {
		sqlitedb.endTransaction();
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	    LogUtil.addExceptionLog(ex.getMessage(), Util.getStackTrace(ex));
	} finally {
	    DatabaseManager.getInstance().closeDatabase();
	}
    }

    /**
     * 更新帖子的回复时间
     * 
     * @param topicRecentReplyTime
     * @param topicId
     */
    public void updateRecentReplyTimeByTopicId(String topicRecentReplyTime, String topicId) {
	// The value is stored as given; getTopicListByGroupId can only sort it by time if datetime()
	// can parse it.
	String sql = "update " + tbName + " set recentlyreplaytime=? where topicid=?";
	SQLiteDatabase sqlitedb = null;
	try {
	    DatabaseManager.initializeInstance(new DatabaseHelper());
	    sqlitedb = DatabaseManager.getInstance().openDatabase();
	    sqlitedb.beginTransaction();
	    try {
		sqlitedb.execSQL(sql, new Object[] { topicRecentReplyTime, topicId });
		sqlitedb.setTransactionSuccessful();
	    } finally {
		sqlitedb.endTransaction();
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	    LogUtil.addExceptionLog(ex.getMessage(), Util.getStackTrace(ex));
	} finally {
	    DatabaseManager.getInstance().closeDatabase();
	}
    }

    /**
     * 获得帖子的总数
     * 
     * @return
     */
    public int getTopicCount() {
	// count(*) always returns exactly one row, so the first moveToNext supplies the total.
	String sql = "select count(*) from " + tbName;
	SQLiteDatabase sqlitedb = null;
	Cursor cursor = null;
	// Stays 0 when the table is missing or the query fails, so zero does not always mean the table
	// is empty.
	int count = 0;
	try {
	    DatabaseManager.initializeInstance(new DatabaseHelper());
	    sqlitedb = DatabaseManager.getInstance().openDatabase();
	    if (DBUtil.tableIsExist(sqlitedb, tbName, false)) {
		try {
		    cursor = sqlitedb.rawQuery(sql, null);
		    if (cursor.moveToNext()) {
			count = cursor.getInt(0);
		    }
		} finally {
		    // and close the cursor
		    cursor.close();
		}
	    }

	} catch (Exception ex) {
	    ex.printStackTrace();
	    LogUtil.addExceptionLog(ex.getMessage(), Util.getStackTrace(ex));
	} finally {
	    DatabaseManager.getInstance().closeDatabase();
	}
	// Counts topics across every group in this server's table, not in one group.
	return count;
    }
}
