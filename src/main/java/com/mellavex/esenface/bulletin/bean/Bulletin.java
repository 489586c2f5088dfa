/*
 * Serializable bean holding one bulletin's text, type, pin state, publishing data, group and
 * server ids and a read flag. It stores values as given, so the String times and flags are not
 * parsed or checked here.
 */
package com.mellavex.esenface.bulletin.bean;

import java.io.Serializable;

/**
 * One bulletin (news item) of a bulletin group. Passed to BulletinDetailActivity as the
 * Serializable extra "bulletin".
 */
public class Bulletin implements Serializable{
	/**
	 * Fixed serialization version; changing it breaks deserializing instances written with the old
	 * value.
	 */
	private static final long serialVersionUID = 1L;
	private String bulletinId;
	private String title;
	private String content;
	private String contentType;
	/**
	 * onTop and onTopTime are Strings, not boolean and date, so comparisons on them are text
	 * comparisons unless the caller converts them.
	 */
	private String onTop;
	private String onTopTime;
	private String publisher;
	private String publishTime;
	private String groupId;
	private String serverId;
	/**
	 * isRead is 0 until setIsRead runs, since int fields default to zero.
	 */
	private int isRead;

	/**
	 * Every String field starts null.
	 */
	public Bulletin() {
		super();
	}

	public String getBulletinId() {
		return bulletinId;
	}

	public void setBulletinId(String bulletinId) {
		this.bulletinId = bulletinId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getOnTop() {
		return onTop;
	}

	public void setOnTop(String onTop) {
		this.onTop = onTop;
	}

	public String getOnTopTime() {
		return onTopTime;
	}

	public void setOnTopTime(String onTopTime) {
		this.onTopTime = onTopTime;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(String publishTime) {
		this.publishTime = publishTime;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}
}
