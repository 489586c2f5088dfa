/*
 * Plain bean for one bulletin attachment, tying an attachment id and file name to a bulletin id;
 * values are stored as given, without checks.
 */
package com.mellavex.esenface.bulletin.bean;

/**
 * One attachment of a bulletin.
 */
public class Attachment{
	private String attachmentId;
	private String fileName;
	private String bulletinId;
	private String flag;

	/**
	 * All fields start null; the bean is filled through setters only.
	 */
	public Attachment() {
		super();
	}

	public String getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getBulletinId() {
		return bulletinId;
	}

	public void setBulletinId(String bulletinId) {
		this.bulletinId = bulletinId;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}
}
