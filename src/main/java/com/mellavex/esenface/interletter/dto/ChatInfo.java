/*
 * Serializable bean for one chat row. The constructor fixes id, content, date, type and
 * contentType, which have getters only, while the other fields are filled through setters
 * afterwards.
 */
package com.mellavex.esenface.interletter.dto;

import java.io.Serializable;

/**
 * One row of a chat: a message or one of its attachments. type is 0 for received and 1 for
 * sent; contentType is 1 for a picture, 2 for a file, anything else for text. For an attachment,
 * content is the file name and content2 the file size. Passed to DownloadMsgAttachmentService as
 * the Serializable extra "chatInfoAttach".
 */
public class ChatInfo implements Serializable{
	/**
	 * Fixed serialization version; changing it breaks reading instances serialized with the old
	 * value.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String content;
	/**
	 * content2 is only filled through setContent2, so for plain text rows it may stay null.
	 */
	private String content2;
	private String date;
	private int type;
	private int contentType;
	/**
	 * flag and isRead are ints and read 0 until their setters run.
	 */
	private int flag;
	private int isRead;
	private String senderId;
	private String contactName;

	/**
	 * For example, new ChatInfo(id, "photo.jpg", date, 1, 1) is a sent picture row; content2,
	 * senderId and contactName stay null until set.
	 */
	public ChatInfo(String id, String content, String date, int type, int contentType) {
		super();
		this.id = id;
		this.content = content;
		this.date = date;
		this.type = type;
		this.contentType = contentType;
	}

	public String getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public String getContent2() {
		return content2;
	}

	public void setContent2(String content2) {
		this.content2 = content2;
	}

	public String getDate() {
		return date;
	}

	public int getType() {
		return type;
	}

	public int getContentType() {
		return contentType;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}
}
