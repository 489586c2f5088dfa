/*
 * Keeps discussion groups, replies and reply attachments in a local SQLite database, under table
 * names suffixed with Constants.serverId. Every public method initializes DatabaseManager with a
 * new DatabaseHelper, opens the database and closes it in finally. Exceptions are printed and
 * logged but never rethrown, so a failure shows up only as an empty or partial result. Writers run
 * CREATE TABLE IF NOT EXISTS before inserting, and getReplyListByBBSID calls getReplyAttachment
 * for each reply, opening and closing the database again while its own cursor is open.
 */
package com.mellavex.esenface.bbs.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mellavex.esenface.bbs.bean.AttachmentFile;
import com.mellavex.esenface.bbs.bean.BBSGroup;
import com.mellavex.esenface.bbs.bean.Reply;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.dbhelper.DatabaseHelper;
import com.mellavex.esenface.util.dbhelper.DatabaseManager;
import com.mellavex.esenface.util.util.DBUtil;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 讨论区所有table的创建以及其他操作
 * 
 *
 */
public class BBSDao {
	/**
	 * This is an instance field, so the name is built once when the DAO is created. With serverId
	 * 5 it is ta_bbsgroup5, and a later change to serverId does not affect an existing DAO.
	 */
	public String ta_bbsgroup = "ta_bbsgroup"+Constants.serverId;
	public String DELETE_TA_BBSGROUP = "delete from "+ta_bbsgroup;
	/**
	 * The columns have no declared types and inserts fill them by position, so this column order
	 * must match INSERT_TA_BBSGROUP.
	 */
	public String CREATE_TA_BBSGROUP = "CREATE TABLE IF NOT EXISTS "+ ta_bbsgroup + "(id integer primary key autoincrement,"
			+"groupid,"
			+"groupname,"
			+"serverid,"
			+"groupimg,"
			+"createtime)";
	
	public String INSERT_TA_BBSGROUP = "insert into "+ta_bbsgroup+" values(null,?,?,?,?,?)";
	/**
	 * datetime() parses createtime as text; values it cannot parse become NULL and sort first.
	 */
	public String SELECT_TA_BBSGROUP = "select * from "+ta_bbsgroup+" order by datetime(createtime)";
	
	public String ta_bbsreply = "ta_bbsreply"+Constants.serverId;
	public String CREATE_TA_BBS_REPLY = "CREATE TABLE IF NOT EXISTS "+ ta_bbsreply + "(id integer primary key autoincrement,"
			+"bbsid,"
			+"replyid,"
			+"authorid,"
			+"authorname,"
			+"createtime,"
			+"replycontent)";
	public String SELECT_BBS_REPLY_BY_ID = "select * from "+ta_bbsreply+" where bbsid=?";
	public String SELECT_BBS_REPLY_BY_IDS = "select * from "+ta_bbsreply+" where replyid=? and bbsid=?";
	public String DELETE_BBS_REPLY_BY_IDS = "delete from "+ta_bbsreply+" where replyid=? and bbsid=?";
	/**
	 * The null lets SQLite assign the autoincrement id; the six placeholders follow the column
	 * order bbsid, replyid, authorid, authorname, createtime, replycontent.
	 */
	public String INSERT_BBS_REPLY = "insert into "+ta_bbsreply+" values(null,?,?,?,?,?,?)";
	
	public String ta_bbsreplyattach = ta_bbsreply+"attach";
	/**
	 * Unlike the reply table, replyid comes before bbsid here, and INSERT_BBS_REPLY_ATTACH binds
	 * its values in that order.
	 */
	public String CREATE_TA_BBS_REPLY_ATTACH = "CREATE TABLE IF NOT EXISTS "+ ta_bbsreplyattach  + " (id integer primary key autoincrement,"
			+"replyid,"
			+"bbsid,"
			+"attachmentid,"
			+"filename)";
	public String SELECT_BBS_REPLY_ATTACH_BY_BBSID = "select * from "+ta_bbsreplyattach+" where bbsid=?";
	public String SELECT_BBS_REPLY_ATTACH_BY_IDS = "select * from "+ta_bbsreplyattach+" where replyid=? and bbsid=?";
	public String SELECT_BBS_REPLY_ATTACH_BY_ATTACHMENTID = "select * from "+ta_bbsreplyattach+" where attachmentid=?";
	public String DELETE_BBS_REPLY_ATTACH_BY_IDS = "delete from "+ta_bbsreplyattach+" where replyid=? and bbsid=?";
	public String DELETE_BBS_REPLY_ATTACH_BY_ATTACHMENTID = "delete from "+ta_bbsreplyattach+" where attachmentid=?";
	public String INSERT_BBS_REPLY_ATTACH = "insert into "+ta_bbsreplyattach+" values(null,?,?,?,?)";
	
	
	public void insertBBSGroup(List<BBSGroup> grouplist) throws JSONException{
		try{
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();

			// The group table is passed to DBUtil.clearTableData before any insert, whereas the
			// reply and attachment writers deduplicate row by row instead.
			DBUtil.clearTableData(ta_bbsgroup, false, sqlitedb);
			
			sqlitedb.execSQL(CREATE_TA_BBSGROUP);
			
			// There is no transaction, so if one insert throws, earlier rows stay written and the
			// rest are skipped.
			for(int i=0;i<grouplist.size();i++){
				BBSGroup group = grouplist.get(i);
				String groupid = group.getGroupid();
				String groupname = group.getGroupName();
				String createtime= group.getCreateTime();
				// The serverid and groupimg columns get Constants.serverId and an empty string,
				// not the bean's own values.
				String userid = Constants.serverId;
				String image = "";
				sqlitedb.execSQL(INSERT_TA_BBSGROUP, new String[]{groupid,groupname,userid,image,createtime});
			}

		}catch(Exception e){
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}finally{
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	/**
	 * Returns BBSGroup objects with only name and id set, ordered by createtime. If the table is
	 * missing, the query throws and the list comes back empty.
	 */
	public List<Object> getBBSGroupList(){
		List<Object> list = new ArrayList<Object>();
        try {
            // The inner finally blocks close the cursor and the database before the outer catch
            // logs, so both are released on failure.
            try {
                DatabaseManager.initializeInstance(new DatabaseHelper());
                SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
           
                Cursor cursor = sqlitedb.rawQuery(SELECT_TA_BBSGROUP, null);
                try {
                    while(cursor.moveToNext()){
                    	BBSGroup group = new BBSGroup();
                    	String groupname = cursor.getString(cursor.getColumnIndex("groupname"));
                    	group.setGroupName(groupname);
                    	String groupid = cursor.getString(cursor.getColumnIndex("groupid"));
                    	group.setGroupid(groupid);
                    	list.add(group);
                    }
                } finally {
                    cursor.close();
                }
            } finally {
                // failures while closing are logged as well
                DatabaseManager.getInstance().closeDatabase();
            }
        }catch(Exception e){
            e.printStackTrace();
            LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
        }
        return list;
	}
	
	/**
	 * Replies are keyed by replyid together with bbsid. A stored match is deleted and the new row
	 * inserted, so resending reply 3 of topic 9 leaves one row with a new id. The attachment field
	 * is not stored.
	 */
	public void insertBBSReply(List<Reply> list){
		Cursor cursor = null;
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
	        SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
	        
	        sqlitedb.execSQL(CREATE_TA_BBS_REPLY);
	        
	        int size = list.size();
	        for (int i = 0; i < size; i++) {
	            Reply item = list.get(i);
	            String authorid =item.getAuthorid();
	            String content =item.getReplycontent();
	            String replyid =item.getReplyid();
	            String bbsid = item.getBbsid();
	            String authorname = item.getAuthorname();
	            String createtime = item.getCreatetime();
	            // Closes the previous iteration's cursor before the reference is replaced; the
	            // last cursor is closed in finally.
	            if(cursor!=null){
	            	cursor.close();
	            }
	            // A null replyid or bbsid is rejected as a query bind argument, which throws and
	            // stops the remaining items.
	            cursor= sqlitedb.rawQuery(SELECT_BBS_REPLY_BY_IDS, new String[]{replyid,bbsid});
	            // replace an already stored reply
	            if(cursor.getCount() != 0){
	            	 sqlitedb.execSQL(DELETE_BBS_REPLY_BY_IDS, new String[]{replyid,bbsid});
	            }
	            sqlitedb.execSQL(INSERT_BBS_REPLY, new String[]{bbsid,replyid,authorid,authorname,createtime,content});
	        }
			
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}finally{
			if(cursor!=null){
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	/**
	 * Attachments are keyed by attachmentid alone. A stored row with the same id is deleted even
	 * if it belongs to another reply or topic, and then the new row is inserted.
	 */
	public void insertReplyAttachment(List<AttachmentFile> list){
		Cursor cursor = null;
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
	        SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
	        
	        sqlitedb.execSQL(CREATE_TA_BBS_REPLY_ATTACH);
	        
	        int size = list.size();
	        for (int i = 0; i < size; i++) {
	            AttachmentFile item = list.get(i);
	            String replyid =item.getReplyid();
	            String bbsid = item.getBbsid();
	            String attachmentid = item.getAttachmentid();
	            if(cursor!=null){
	            	cursor.close();
	            }
	            cursor= sqlitedb.rawQuery(SELECT_BBS_REPLY_ATTACH_BY_ATTACHMENTID, new String[]{attachmentid});
	            // replace an already stored attachment
	            if(cursor.getCount() != 0){
	            	 sqlitedb.execSQL(DELETE_BBS_REPLY_ATTACH_BY_ATTACHMENTID, new String[]{attachmentid});
	            }
	            // The values follow the table's column order: replyid, bbsid, attachmentid,
	            // filename.
	            sqlitedb.execSQL(INSERT_BBS_REPLY_ATTACH, new Object[]{replyid,bbsid,item.getAttachmentid(),item.getFilename()});
	        }
			
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}finally{
			 if(cursor!=null){
	            	cursor.close() ;
	            }
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Reads the attachments of one reply. The bbsid and replyid on each result are copied from the
	 * arguments, and filesize and flag stay null.
	 */
	public List<AttachmentFile> getReplyAttachment(String bbsid, String rid) {
		Cursor cursor= null;
		List<AttachmentFile> list = new ArrayList<AttachmentFile>();
		 try{
			 DatabaseManager.initializeInstance(new DatabaseHelper());
	         SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			 // If the table does not exist, the query is skipped and the empty list is returned.
			 if(DBUtil.tableIsExist(sqlitedb, ta_bbsreplyattach, false)){
				  // rid binds first to match replyid=? and bbsid=?.
				  cursor = sqlitedb.rawQuery(this.SELECT_BBS_REPLY_ATTACH_BY_IDS, new String[]{rid,bbsid});
		          if(cursor.getCount()==0){
		          }else{
		                 while (cursor.moveToNext()) {
		                	 AttachmentFile attach = new AttachmentFile();
		                	 attach.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
		                	 attach.setBbsid(bbsid);
		                	 attach.setReplyid(rid);
		                	 attach.setAttachmentid(cursor.getString(cursor.getColumnIndex("attachmentid")));
		                	 list.add(attach);
		                 }
		                 
		          }
			 }
			
		}catch(Exception e){
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}finally{
			if (cursor!=null){
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
		return list;
	}

	/**
	 * Builds each reply from its row plus an HTML attachment block, and returns an empty list when
	 * the reply table does not exist.
	 */
	public List<Reply> getReplyListByBBSID(String bbsid) {
		List<Reply> list = new ArrayList<Reply>();
		Cursor cursor = null;
		try{
			DatabaseManager.initializeInstance(new DatabaseHelper());
	        SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
	        if(!DBUtil.tableIsExist(sqlitedb, ta_bbsreply, false)){
	        	// Returning here still runs finally, which closes the database.
	        	return list;
	        }
			cursor =  sqlitedb.rawQuery(SELECT_BBS_REPLY_BY_ID, new String[]{bbsid});
			while(cursor.moveToNext()){
				Reply reply = new Reply();
				String replyid = cursor.getString(cursor.getColumnIndex("replyid"));
				String authorid = cursor.getString(cursor.getColumnIndex("authorid"));
				String authorname = cursor.getString(cursor.getColumnIndex("authorname"));
				String createtime = cursor.getString(cursor.getColumnIndex("createtime"));
				String replycontent = cursor.getString(cursor.getColumnIndex("replycontent"));
						
				reply.setAuthorid(authorid);
				reply.setAuthorname(authorname);
				reply.setCreatetime(createtime);
				reply.setReplycontent(replycontent);
				reply.setReplyid(replyid);
				reply.setBbsid(bbsid);
				
				//附件
				String attachment = "";
				// Opens and closes the database again while this method's cursor is still open.
				List<AttachmentFile> filelist = getReplyAttachment(bbsid,replyid);
				if (filelist.size()>0){
					if (filelist.size() != 0) {
						for (int j = 0; j < filelist.size(); j++) {
							// Each file becomes <p><a href="name,id,flag">name</a></p>. For
							// example, name a&b.txt, id 7 and an unset flag give href
							// a&amp;b.txt,7,null.
							attachment += "<p>" + "<a href=\"" + htmlEncode(filelist.get(j).getFilename()) + ","
									+ htmlEncode(filelist.get(j).getAttachmentid()) + "," 
									+ htmlEncode(filelist.get(j).getFlag()) + "\">" + htmlEncode(filelist.get(j).getFilename()) + "</a></p>";
						}

					}
					// The files are wrapped in one list item headed by 附件:, so two files give
					// <li><p>附件:</p><p>…</p><p>…</p></li>; with no files, attachment stays empty.
					attachment = "<li><p>附件:</p>" + attachment + "</li>";
				}
				reply.setAttachment(attachment);
				
				
				list.add(reply);
			}
		}catch(Exception e){
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}finally{
			 if(cursor!=null){
	            	cursor.close() ;
	            }
			DatabaseManager.getInstance().closeDatabase();
		}
		return list;
	}

	/**
	 * String.valueOf turns null into the text null before TextUtils.htmlEncode escapes characters
	 * such as &, < and quotes, so the encoder never receives null.
	 */
	private static String htmlEncode(String value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}
	
}
