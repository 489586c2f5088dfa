/*
 * Stores and reads in-app messaging data in three SQLite tables: messages, message groups and
 * message attachments. Each table name carries the current Constants.serverId and
 * Constants.userId. Writers first make sure the target table exists, then save a row through
 * DBHelper.addOrUpdate or a direct execSQL. Readers run one query and map each cursor row onto
 * InterMessage, ChatInfo, InterMessageAttachment or InterMessageGroup objects. Each method that
 * opens the database calls DatabaseManager.initializeInstance and openDatabase, and closes it with
 * closeDatabase in a finally block; the two private existence checks reuse the caller's open
 * handle instead. Rows with a null or empty groupId are one-to-one messages, and rows with a
 * groupId belong to a group conversation.
 */
package com.mellavex.esenface.interletter.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mellavex.esenface.interletter.dto.ChatInfo;
import com.mellavex.esenface.interletter.dto.InterMessage;
import com.mellavex.esenface.interletter.dto.InterMessageAttachment;
import com.mellavex.esenface.interletter.dto.InterMessageGroup;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.dbhelper.DBHelper;
import com.mellavex.esenface.util.dbhelper.DatabaseHelper;
import com.mellavex.esenface.util.dbhelper.DatabaseManager;
import com.mellavex.esenface.util.util.DBUtil;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InterMessageDao {

	/**
	 * Table names are built once, when the DAO is constructed, from the ids held in Constants, so
	 * each server and user pair gets its own tables; an instance created before those ids change
	 * keeps using the old tables.
	 */
	public String TAB_MESSAGE = "ta_message" + Constants.serverId + Constants.userId;

	public String TAB_MESSAGE_GROUP = "ta_messagegroup" + Constants.serverId + Constants.userId;

	/**
	 * Columns are declared without types, so SQLite keeps each value as it was bound. The key is
	 * the pair (messageId, msgType), so one messageId can appear once per msgType. Column order
	 * here is the order the positional insert in doInsertMessage relies on.
	 */
	public String CREATE_TAB_MESSAGE = "CREATE TABLE IF NOT EXISTS " + TAB_MESSAGE + "" + "(" + "messageId,senderId,senderName,receiverId,receiverName,content,sendDate,msgType,groupId,isRead," + "primary key(messageId,msgType)" + ")";

	/**
	 * SQLite fills id, since the insert passes null for it. groupId has no unique constraint,
	 * which is why doInsertMessageGroup looks for an existing groupId before inserting.
	 */
	public String CREATE_TAB_MESSAGE_GROUP = "CREATE TABLE IF NOT EXISTS " + TAB_MESSAGE_GROUP + "" + "(" + "id integer primary key autoincrement,groupId,groupName,contactIds,contactNames,createTime,updateTime" + ")";

	public String TAB_MESSAGE_ATTACHMENT = "ta_message_attachment" + Constants.serverId + Constants.userId;

	/**
	 * attachmentId alone is the key, so saving an attachment with an existing id replaces the
	 * earlier row, including its isDownload flag.
	 */
	public final String CREATE_TAB_MESSAGE_ATTACHMENT = "CREATE TABLE IF NOT EXISTS " + TAB_MESSAGE_ATTACHMENT + " (" + "attachmentId,msgId,fileName,fileSize,fileType,attachType,isDownload,primary key(attachmentId)" + ")";

	/**
	 * Runs one CREATE TABLE IF NOT EXISTS statement from the constants above, so calling it for a
	 * table that already exists changes nothing.
	 */
	public void createTable(String creatSql) {
		try {
			// The manager is initialized on every call before openDatabase; the finally block
			// closes the handle opened here even when execSQL fails.
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			sqlitedb.execSQL(creatSql);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Creates the message table only when DBUtil reports it missing, then writes the row.
	 */
	public void insert(InterMessage message) {
		boolean isTableExist = DBUtil.tableIsExist(null, TAB_MESSAGE, true);
		if (!isTableExist) {
			createTable(CREATE_TAB_MESSAGE);
		}
		doInsertMessage(message);
	}

	private void doInsertMessage(InterMessage message) {
		// REPLACE works on the (messageId, msgType) key: a message saved again with the same id
		// and type overwrites the stored row, including isRead. The ten values must follow the
		// column order of CREATE_TAB_MESSAGE: messageId, senderId, senderName, receiverId,
		// receiverName, content, sendDate, msgType, groupId, isRead.
		String insertSql = "replace into " + TAB_MESSAGE + " values(?,?,?,?,?,?,?,?,?,?)";
		DBHelper.addOrUpdate(TAB_MESSAGE, insertSql, new Object[] { message.getMessageId(), message.getSenderId(), message.getSenderName(), message.getReceiverId(), message.getReceiverName(), message.getContent(), message.getSendDate(), message.getMsgType(), message.getGroupId(), message.getIsRead() });
	}

	// messageId是否存在相同的
	private boolean isExsistSameMsg(SQLiteDatabase sqlitedb, String messageId) {
		// Uses the handle the caller already opened and closes only its own cursor. It matches a
		// messageId of any msgType, and a query error is logged and reported as false.
		Cursor cursor = null;
		String SELECT_MSG_BY_ID = "select * from " + TAB_MESSAGE + " where messageId=?";
		try {
			cursor = sqlitedb.rawQuery(SELECT_MSG_BY_ID, new String[] { messageId });
			int cou = cursor.getCount();
			if (cou != 0) { // 存在相同messageId的消息
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;

	}

	// 获取消息发送者id
	public List<String> getSenderIdList() {
		List<String> sendIdList = new ArrayList<String>();
		// Lists each distinct sender of one-to-one messages; senders who only wrote in groups are
		// left out. The empty string bound below covers stored "" values, and "is null" covers
		// NULL, which a plain groupId=? would never match.
		String queryMsgIdByMsgType = "select distinct senderId from " + TAB_MESSAGE + " where groupId is null or groupId=?";
		Cursor cursor = null;
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			cursor = sqlitedb.rawQuery(queryMsgIdByMsgType, new String[] { "" });
			while (cursor.moveToNext()) {
				String senderId = cursor.getString(cursor.getColumnIndex("senderId"));
				sendIdList.add(senderId);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
		return sendIdList;
	}

	// 获取群组id
	public List<String> getGroupIdList() {
		List<String> groupIdList = new ArrayList<String>();
		// Reads the group table, not the message table, so a saved group is listed even if it has
		// no messages. If the table has not been created yet, the query fails, the error is logged
		// and the list comes back empty.
		String queryMsgIdByMsgType = "select distinct groupId from " + TAB_MESSAGE_GROUP;
		Cursor cursor = null;
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			cursor = sqlitedb.rawQuery(queryMsgIdByMsgType, null);
			while (cursor.moveToNext()) {
				String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
				if (!Util.isNullOrEmpty(groupId)) {
					groupIdList.add(groupId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
		return groupIdList;
	}

	// 根据发送者进行查询
	public InterMessage getInterMsgForSenderId(String senderId) {
		InterMessage message = null;
		Cursor cursor = null;
		// Finds the newest message from this sender by sendDate, with no filter on receiver or
		// group, so a group message can be the result. LIMIT 0, 1 means the loop runs at most
		// once, and null is returned when the sender has no rows.
		String SELECT_MSG_BY_SENDERID = "select * from " + TAB_MESSAGE + " where senderId=? order by sendDate desc LIMIT  0, 1";
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			cursor = sqlitedb.rawQuery(SELECT_MSG_BY_SENDERID, new String[] { senderId });
			while (cursor.moveToNext()) {
				String messageId = cursor.getString(cursor.getColumnIndex("messageId"));
				String senderName = cursor.getString(cursor.getColumnIndex("senderName"));
				String receiverName = cursor.getString(cursor.getColumnIndex("receiverName"));
				String sendDate = cursor.getString(cursor.getColumnIndex("sendDate"));
				String content = cursor.getString(cursor.getColumnIndex("content"));

				// Only these six fields come from the row; isRead, msgType and groupId are not
				// read here.
				message = new InterMessage(messageId, senderId, senderName, receiverName, content, sendDate);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
		return message;

	}

	// 根据发送者senderId和接收者receiverId进行查询
	public InterMessage getLastestInterMsg(String senderId) {
		InterMessage message = null;
		Cursor cursor = null;
		// Finds the latest one-to-one message this sender sent to the current user
		// (Constants.userId). When two rows share a sendDate, the lower msgType wins because
		// msgType sorts ascending.
		String SELECT_MSG_BY_SENDERID = "select * from " + TAB_MESSAGE + " where senderId=? and receiverId=? and (groupId is null or groupId=? ) order by sendDate desc,msgType LIMIT  0, 1";
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			cursor = sqlitedb.rawQuery(SELECT_MSG_BY_SENDERID, new String[] { senderId, Constants.userId, "" });
			while (cursor.moveToNext()) {
				String messageId = cursor.getString(cursor.getColumnIndex("messageId"));
				String senderName = cursor.getString(cursor.getColumnIndex("senderName"));
				String receiverName = cursor.getString(cursor.getColumnIndex("receiverName"));
				String sendDate = cursor.getString(cursor.getColumnIndex("sendDate"));
				String content = cursor.getString(cursor.getColumnIndex("content"));
				int isRead = cursor.getInt(cursor.getColumnIndex("isRead"));
				int msgType = cursor.getInt(cursor.getColumnIndex("msgType"));
				message = new InterMessage(messageId, senderId, senderName, receiverName, content, sendDate);
				message.setIsRead(isRead);
				message.setMsgType(msgType);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
		return message;

	}

	// 根据发送者senderId和接收者receiverId进行查询
	public List<ChatInfo> findMsgListBySenderAndReceiver(String senderId) {
		// Both statements use IF NOT EXISTS, so existing tables are left untouched and the query
		// below does not fail on a fresh database. Each call opens and closes the database on its
		// own.
		createTable(CREATE_TAB_MESSAGE);
		createTable(CREATE_TAB_MESSAGE_ATTACHMENT);
		Cursor cursor = null;
		List<ChatInfo> list = new ArrayList<ChatInfo>();
		// Returns the whole conversation oldest first, and rows sharing a sendDate come out with
		// the higher msgType first. Only rows with the current user as receiver and no group are
		// included; the list is empty when nothing matches or the query fails.
		String SELECT_MSG_BY_SENDERID = "select * from " + TAB_MESSAGE + " where senderId=? and receiverId=? and (groupId is null or groupId=? ) order by sendDate,msgType desc";
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			cursor = sqlitedb.rawQuery(SELECT_MSG_BY_SENDERID, new String[] { senderId, Constants.userId, "" });
			while (cursor.moveToNext()) {
				String messageId = cursor.getString(cursor.getColumnIndex("messageId"));
				String sendDate = cursor.getString(cursor.getColumnIndex("sendDate"));
				String content = cursor.getString(cursor.getColumnIndex("content"));
				int isRead = cursor.getInt(cursor.getColumnIndex("isRead"));
				int msgType = cursor.getInt(cursor.getColumnIndex("msgType"));
				ChatInfo chatInfo = new ChatInfo(messageId, content, sendDate, msgType, 0);
				chatInfo.setIsRead(isRead);
				list.add(chatInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
		return list;

	}

	// 根据群组id进行查询
	public List<ChatInfo> findMsgListByGroupId(String gid) {
		Cursor cursor = null;
		List<ChatInfo> list = new ArrayList<ChatInfo>();
		// Returns every message of the group, oldest first, with ties ordered by msgType
		// descending. Receiver and sender are not filtered.
		String SELECT_MSG_BY_SENDERID = "select * from " + TAB_MESSAGE + " where groupId=?  order by sendDate,msgType desc";
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			cursor = sqlitedb.rawQuery(SELECT_MSG_BY_SENDERID, new String[] { gid });
			while (cursor.moveToNext()) {
				String messageId = cursor.getString(cursor.getColumnIndex("messageId"));
				String senderName = cursor.getString(cursor.getColumnIndex("senderName"));
				String sendDate = cursor.getString(cursor.getColumnIndex("sendDate"));
				String content = cursor.getString(cursor.getColumnIndex("content"));
				int isRead = cursor.getInt(cursor.getColumnIndex("isRead"));
				int msgType = cursor.getInt(cursor.getColumnIndex("msgType"));
				ChatInfo chatInfo = new ChatInfo(messageId, content, sendDate, msgType, 0);
				// Group rows can come from different senders, so each ChatInfo carries the name of
				// its own sender.
				chatInfo.setContactName(senderName);
				chatInfo.setIsRead(isRead);
				list.add(chatInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
		return list;

	}

	/**
	 * Uses the same create-if-missing step as insert, here for the attachment table.
	 */
	public void insertAttchment(InterMessageAttachment msgAttch) {
		boolean isTableExist = DBUtil.tableIsExist(null, TAB_MESSAGE_ATTACHMENT, true);
		if (!isTableExist) {
			createTable(CREATE_TAB_MESSAGE_ATTACHMENT);
		}
		doInsertAttachment(msgAttch);
	}

	private void doInsertAttachment(InterMessageAttachment msgAttch) {
		// Binds seven values in the column order of CREATE_TAB_MESSAGE_ATTACHMENT. Because REPLACE
		// works on attachmentId, saving an attachment again sets isDownload to whatever the passed
		// object holds.
		String insertSql = "replace into " + TAB_MESSAGE_ATTACHMENT + " values(?,?,?,?,?,?,?)";
		DBHelper.addOrUpdate(TAB_MESSAGE_ATTACHMENT, insertSql, new Object[] { msgAttch.getAttachmentId(), msgAttch.getMsgId(), msgAttch.getFileName(), msgAttch.getFileSize(), msgAttch.getFileType(), msgAttch.getAttachType(), msgAttch.getIsDownload() });
	}

	/**
	 * 根据msgId获取附件列表
	 */
	public List<InterMessageAttachment> findAttachmentsByMsgId(String messageId) {
		List<InterMessageAttachment> list = new ArrayList<InterMessageAttachment>();
		// Matches on msgId only, so attachments stored under this messageId are returned together
		// whatever the message's msgType. The list is empty when none match.
		String SELECT_MSG_BY_SENDERID = "select * from " + TAB_MESSAGE_ATTACHMENT + " where msgId=?";
		Cursor cursor = null;
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			cursor = sqlitedb.rawQuery(SELECT_MSG_BY_SENDERID, new String[] { messageId });
			while (cursor.moveToNext()) {
				String attachmentId = cursor.getString(cursor.getColumnIndex("attachmentId"));
				String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
				String fileSize = cursor.getString(cursor.getColumnIndex("fileSize"));
				int fileType = cursor.getInt(cursor.getColumnIndex("fileType"));
				int attachType = cursor.getInt(cursor.getColumnIndex("attachType"));
				int isDownload = cursor.getInt(cursor.getColumnIndex("isDownload"));
				InterMessageAttachment attch = new InterMessageAttachment(attachmentId, messageId, fileName, fileSize, fileType, attachType, isDownload);
				list.add(attch);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
		return list;

	}

	public void updateAttachIsDownloadById(String id) {
		String insertSql = "update " + TAB_MESSAGE_ATTACHMENT + " set isDownload=? where attachmentId=?";
		// Sets isDownload to 1 for the attachment with this id; no row changes when the id is
		// unknown.
		DBHelper.addOrUpdate(TAB_MESSAGE_ATTACHMENT, insertSql, new Object[] { 1, id });
	}

	/**
	 * 群组会话时，查询最晚的一条消息
	 */
	public InterMessage getLastestInterMsgByGroup(String gid) {
		InterMessage message = null;
		Cursor cursor = null;
		// Finds the newest message of a group; ties on sendDate go to the lower msgType. Unlike
		// getLastestInterMsg, the sender id is read from the row, and the group id is copied onto
		// the result.
		String sql = "select * from " + TAB_MESSAGE + " where groupId=? order by sendDate desc,msgType LIMIT  0, 1";
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			cursor = sqlitedb.rawQuery(sql, new String[] { gid });
			while (cursor.moveToNext()) {
				String messageId = cursor.getString(cursor.getColumnIndex("messageId"));
				String senderId = cursor.getString(cursor.getColumnIndex("senderId"));
				String senderName = cursor.getString(cursor.getColumnIndex("senderName"));
				String receiverName = cursor.getString(cursor.getColumnIndex("receiverName"));
				String sendDate = cursor.getString(cursor.getColumnIndex("sendDate"));
				String content = cursor.getString(cursor.getColumnIndex("content"));
				int isRead = cursor.getInt(cursor.getColumnIndex("isRead"));
				int msgType = cursor.getInt(cursor.getColumnIndex("msgType"));
				message = new InterMessage(messageId, senderId, senderName, receiverName, content, sendDate);
				message.setGroupId(gid);
				message.setIsRead(isRead);
				message.setMsgType(msgType);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
		return message;

	}

	public String findSenderIdsByGroup(String gid) {
		String senderIds = null;
		// Only rows with msgType 1 are considered.
		String queryMsgIdByMsgType = "select distinct senderId from " + TAB_MESSAGE + " where groupId=? and msgType=1";
		Cursor cursor = null;
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			cursor = sqlitedb.rawQuery(queryMsgIdByMsgType, new String[] { gid });
			while (cursor.moveToNext()) {
				// Each row overwrites the previous value, so the result is the senderId of the
				// last row the cursor returns, or null when none match.
				senderIds = cursor.getString(cursor.getColumnIndex("senderId"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
		return senderIds;
	}

	/**
	 * Fills the caller's list in place. The list is cleared first, so if the query fails the
	 * caller is left with an empty or partly filled list.
	 */
	public void getLastestContacts(List<Object> lastestContactList) {
		lastestContactList.clear();
		Cursor cursor = null;
		// DISTINCT applies to the (senderId, senderName) pair, so a sender stored under two names
		// yields two rows; at most ten pairs are read.
		String sql = "select distinct senderId,senderName from " + TAB_MESSAGE + " order by sendDate desc LIMIT  0, 10";
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			cursor = sqlitedb.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				String senderId = cursor.getString(cursor.getColumnIndex("senderId"));
				String senderName = cursor.getString(cursor.getColumnIndex("senderName"));
				InterMessage msg = null;
				// A senderId holding several comma-separated ids is split into one entry per id,
				// paired by position with the comma-separated names. For example, "a,b" with
				// "Ann,Bob" gives (a, Ann) and (b, Bob). With fewer names than ids, the index
				// error is caught below and the list keeps the entries added so far.
				if (senderId.contains(",")) {
					String[] senderIds = senderId.split(",");
					String[] senderNames = senderName.split(",");
					for (int i = 0; i < senderIds.length; i++) {
						msg = new InterMessage();
						msg.setSenderName(senderNames[i]);
						msg.setSenderId(senderIds[i]);
						lastestContactList.add(msg);
					}
				} else {
					msg = new InterMessage();
					msg.setSenderName(senderName);
					msg.setSenderId(senderId);
					lastestContactList.add(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Reads the same ten (senderId, senderName) rows as getLastestContacts, reduced to ids:
	 * comma-separated ids are split into separate entries, then repeats are dropped, keeping the
	 * first occurrence in query order.
	 */
	public List<String> getLastestContactIds() {
		List<String> idList = new ArrayList<String>();
		Cursor cursor = null;
		String sql = "select distinct senderId,senderName from " + TAB_MESSAGE + " order by sendDate desc LIMIT  0, 10";
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			cursor = sqlitedb.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				String senderId = cursor.getString(cursor.getColumnIndex("senderId"));
				String senderName = cursor.getString(cursor.getColumnIndex("senderName"));
				if (senderId.contains(",")) {
					String[] senderIds = senderId.split(",");
					String[] senderNames = senderName.split(",");
					for (int i = 0; i < senderIds.length; i++) {
						idList.add(senderIds[i]);
					}
				} else {
					idList.add(senderId);
				}
			}
			// 去掉重复的senderId
			idList = removeDuplicate(idList);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
		// If an error is thrown before removeDuplicate runs, the ids collected so far are returned
		// with any repeats still in them.
		return idList;
	}

	/**
	 * Removes repeated elements in place and returns the same list, keeping the first occurrence
	 * of each value and the order of the rest. For each i, j walks from the end down to i+1, so a
	 * removal never shifts an index still to be checked. Example [a, b, a, c, b]: i=0 removes
	 * index 2, giving [a, b, c, b]; i=1 removes index 3, giving [a, b, c]. A null element at
	 * position j makes equals throw.
	 */
	public static List removeDuplicate(List list) {
		for (int i = 0; i < list.size() - 1; i++) {
			for (int j = list.size() - 1; j > i; j--) {
				if (list.get(j).equals(list.get(i))) {
					list.remove(j);
				}

			}
		}
		return list;
	}

	/**
	 * Sorts InterMessage entries by senderName with String.compareTo, which is case-sensitive and
	 * compares UTF-16 code units. Every element must be an InterMessage with a non-null name, or
	 * the cast or compareTo throws.
	 */
	private void sortuser(List<Object> list) {
		Collections.sort(list, new Comparator<Object>() {
			// 实现接口中的方法
			public int compare(Object lhs, Object rhs) {
				// 获取名称
				InterMessage map1 = (InterMessage) lhs;
				InterMessage map2 = (InterMessage) rhs;
				String map1value = map1.getSenderName();
				String map2value = map2.getSenderName();
				return map1value.compareTo(map2value);
			}

		});

	}

	/**
	 * Sets the read flag on one-to-one messages from this sender, whatever their msgType or
	 * receiver.
	 */
	public void updateIsReadBySenderId(int isRead, String senderId) {
		// Only rows without a group (groupId NULL or "", as the poll stores it) change. Group
		// messages from the same sender are left as they are.
		String updateSql = "update " + TAB_MESSAGE + " set isRead=? where senderId=? and (groupId is null or groupId=?)";
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			sqlitedb.execSQL(updateSql, new Object[] { isRead, senderId, "" });
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	public void updateIsReadByMessageId(int isRead, String messageId) {
		// Changes only the msgType 0 row of this messageId; a row with the same id and another
		// msgType keeps its flag.
		String updateSql = "update " + TAB_MESSAGE + " set isRead=? where messageId=? and msgType=?";
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			sqlitedb.execSQL(updateSql, new Object[] { isRead, messageId, 0 });
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	public void updateIsReadByGid(int isRead, String gid) {
		// Sets the flag on every message of the group at once, regardless of sender or msgType.
		String updateSql = "update " + TAB_MESSAGE + " set isRead=? where groupId=?";
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			sqlitedb.execSQL(updateSql, new Object[] { isRead, gid });
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Creates the group table when missing; the duplicate check happens inside
	 * doInsertMessageGroup, on the same connection as the insert.
	 */
	public void insertMessageGroup(InterMessageGroup group) {
		boolean isTableExist = DBUtil.tableIsExist(null, TAB_MESSAGE_GROUP, true);
		if (!isTableExist) {
			createTable(CREATE_TAB_MESSAGE_GROUP);
		}
		doInsertMessageGroup(group);
	}

	private void doInsertMessageGroup(InterMessageGroup group) {
		String insertSql = "insert into " + TAB_MESSAGE_GROUP + " values(null,?,?,?,?,?,?)";
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			// The check and the insert share one handle, and an existing groupId is skipped rather
			// than updated; updateMessageGroup changes a stored group. If the check itself fails,
			// it reports false and the insert goes ahead.
			boolean isExsit = isExsistSameGroup(sqlitedb, group.getGroupId());
			if (!isExsit) {
				sqlitedb.execSQL(insertSql, new Object[] { group.getGroupId(), group.getGroupName(), group.getContactIds(), group.getContactNames(), group.getCreateTime(), group.getUpdateTime() });
			}
		} catch (SQLException e) {
			// Only android.database.SQLException is caught here, so other runtime exceptions reach
			// the caller, although the finally block still closes the database.
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	// 是否存在相同的群组
	private boolean isExsistSameGroup(SQLiteDatabase sqlitedb, String groupId) {
		// Runs on the caller's open handle and closes only its cursor; a query error is logged and
		// read as "no such group".
		Cursor cursor = null;
		String SELECT_MSG_GROUP_BY_ID = "select * from " + TAB_MESSAGE_GROUP + " where groupId=?";
		try {
			cursor = sqlitedb.rawQuery(SELECT_MSG_GROUP_BY_ID, new String[] { groupId });
			int cou = cursor.getCount();
			if (cou != 0) { // 存在相同groupId的群组
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;

	}

	// 根据群组id查询
	public InterMessageGroup findMsgGroupById(String groupId) {
		// A null or empty id returns null without opening the database. If several rows share the
		// groupId, the loop keeps the last one; null is also returned when none match or the query
		// fails.
		if (!Util.isNullOrEmpty(groupId)) {
			Cursor cursor = null;
			InterMessageGroup group = null;
			String sql = "select * from " + TAB_MESSAGE_GROUP + " where groupId=?";
			try {
				DatabaseManager.initializeInstance(new DatabaseHelper());
				SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
				cursor = sqlitedb.rawQuery(sql, new String[] { groupId });
				while (cursor.moveToNext()) {
					String groupName = cursor.getString(cursor.getColumnIndex("groupName"));
					String contactIds = cursor.getString(cursor.getColumnIndex("contactIds"));
					String contactNames = cursor.getString(cursor.getColumnIndex("contactNames"));
					String createTime = cursor.getString(cursor.getColumnIndex("createTime"));
					String updateTime = cursor.getString(cursor.getColumnIndex("updateTime"));
					group = new InterMessageGroup(groupId, groupName, contactIds, contactNames, createTime, updateTime);
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				DatabaseManager.getInstance().closeDatabase();
			}
			return group;
		}
		return null;
	}

	// 更新群组
	public void updateMessageGroup(InterMessageGroup group) {
		// Rewrites name and contact lists of rows with this groupId. createTime and updateTime are
		// not touched, and nothing is inserted when the group does not exist yet.
		String insertSql = "update " + TAB_MESSAGE_GROUP + " set groupName=?,contactIds=?,contactNames=? where groupId=?";
		DBHelper.addOrUpdate(TAB_MESSAGE_GROUP, insertSql, new Object[] { group.getGroupName(), group.getContactIds(), group.getContactNames(), group.getGroupId() });
	}
}
