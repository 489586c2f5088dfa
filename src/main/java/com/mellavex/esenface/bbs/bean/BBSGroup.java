/*
 * Serializable holder for one discussion group that BBSDao stores and lists; getBBSGroupList fills
 * only groupName and groupid.
 */
package com.mellavex.esenface.bbs.bean;

import java.io.Serializable;

public class BBSGroup implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * This is a primitive, so it is 0 unless set; insertBBSGroup ignores it and stores an empty
	 * string in the groupimg column.
	 */
	private int groupimg;
	private String groupName;
	private String groupid;
	private String serverid;
	/**
	 * Stored as given, then parsed by SQLite's datetime() to order the group list.
	 */
	private String createTime;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getGroupimg() {
		return groupimg;
	}

	public void setGroupimg(int groupimg) {
		this.groupimg = groupimg;
	}

	public String getGroupid() {
		return groupid;
	}

	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}

	public String getServerid() {
		return serverid;
	}

	public void setServerid(String serverid) {
		this.serverid = serverid;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	
	
}
