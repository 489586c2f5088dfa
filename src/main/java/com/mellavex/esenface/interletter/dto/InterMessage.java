/*
 * Plain data holder for one internal message, filled through one of two partial constructors and
 * then completed with setters. It is Serializable so a whole instance can travel between
 * activities as an intent extra.
 */
package com.mellavex.esenface.interletter.dto;

import java.io.Serializable;

/**
 * An internal message. msgType is 1 for sent and 0 for received; isRead is 1 for unread and 0
 * for read. groupId is set only for group messages. Passed to MsgToOneActivity as the
 * Serializable extra "msg".
 */
public class InterMessage implements Serializable{
	/**
	 * Fixed so an instance written into an intent extra reads back against the same class version.
	 */
	private static final long serialVersionUID = 1L;
	private String messageId;
	private String senderId;
	private String senderName;
	private String receiverId;
	private String receiverName;
	private String content;
	private String sendDate;
	private String groupId;
	private int msgType;
	private int isRead;

	/**
	 * Leaves every reference null and both ints 0, which by the class's coding means a received
	 * message that has been read.
	 */
	public InterMessage() {
		super();
	}

	/**
	 * The start of a conversation with senderId (the contact) and receiverId (the current user).
	 */
	public InterMessage(String senderId, String senderName, String receiverId,
			String receiverName) {
		// messageId, content, sendDate and groupId stay null here, and msgType and isRead keep
		// their default of 0.
		super();
		this.senderId = senderId;
		this.senderName = senderName;
		this.receiverId = receiverId;
		this.receiverName = receiverName;
	}

	/**
	 * receiverId is not part of this constructor; callers set it afterwards.
	 */
	public InterMessage(String messageId, String senderId, String senderName, String receiverName,
			String content, String sendDate) {
		// groupId is left null as well, so a message built here counts as a non-group message
		// until setGroupId is called.
		super();
		this.messageId = messageId;
		this.senderId = senderId;
		this.senderName = senderName;
		this.receiverName = receiverName;
		this.content = content;
		this.sendDate = sendDate;
	}

	/**
	 * messageId, receiverName, content and sendDate have no setters, so only the constructors can
	 * set them.
	 */
	public String getMessageId() {
		return messageId;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public String getContent() {
		return content;
	}

	public String getSendDate() {
		return sendDate;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}
}
