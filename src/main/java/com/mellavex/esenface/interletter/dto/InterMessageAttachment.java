/*
 * Immutable record of one message attachment, tied to its message through msgId; every field is
 * set once in the constructor.
 */
package com.mellavex.esenface.interletter.dto;

/**
 * An attachment of an internal message. isDownload is 1 once the file is stored locally.
 */
public class InterMessageAttachment{
	private String attachmentId;
	private String msgId;
	private String fileName;
	/**
	 * Kept as text, exactly as given; nothing here parses or checks it.
	 */
	private String fileSize;
	private int fileType;
	private int attachType;
	private int isDownload;

	/**
	 * There are no setters, so a change such as a finished download (isDownload becoming 1) needs
	 * a new instance.
	 */
	public InterMessageAttachment(String attachmentId, String msgId, String fileName,
			String fileSize, int fileType, int attachType, int isDownload) {
		super();
		this.attachmentId = attachmentId;
		this.msgId = msgId;
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileType = fileType;
		this.attachType = attachType;
		this.isDownload = isDownload;
	}

	public String getAttachmentId() {
		return attachmentId;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFileSize() {
		return fileSize;
	}

	public int getFileType() {
		return fileType;
	}

	public int getAttachType() {
		return attachType;
	}

	public int getIsDownload() {
		return isDownload;
	}
}
