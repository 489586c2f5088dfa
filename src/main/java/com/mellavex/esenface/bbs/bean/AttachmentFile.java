/*
 * Mutable holder for one reply attachment, with every field a String. BBSDao writes its replyid,
 * bbsid, attachmentid and filename into the attachment table and rebuilds only those four when
 * reading, so filesize and flag come back null.
 */
package com.mellavex.esenface.bbs.bean;

public class AttachmentFile {
	
	private String bbsid;
	private String replyid;
	private String filename;
	private String attachmentid;
	private String filesize;
	private String flag;
	
	public AttachmentFile() {
		super();
	}
	
	/**
	 * Sets only the file name and attachment id; the other four fields stay null.
	 */
	public AttachmentFile(String filename, String attachmentid) {
		super();
		this.filename = filename;
		this.attachmentid = attachmentid;
	}

	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getAttachmentid() {
		return attachmentid;
	}
	public void setAttachmentid(String attachmentid) {
		this.attachmentid = attachmentid;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getBbsid() {
		return bbsid;
	}

	public void setBbsid(String bbsid) {
		this.bbsid = bbsid;
	}

	public String getFilesize() {
		return filesize;
	}

	public void setFilesize(String filesize) {
		this.filesize = filesize;
	}

	public String getReplyid() {
		return replyid;
	}

	public void setReplyid(String replyid) {
		this.replyid = replyid;
	}
	
}
