/*
 * Plain bean for one bulletin group: identifiers, a name, an int icon value, update and last-fetch
 * times as Strings, and two separate counters. Nothing here keeps the two counters in step.
 */
package com.mellavex.esenface.bulletin.bean;

/**
 * A bulletin group (column). newCount is the server's count of new bulletins; unReadCount is
 * worked out by the screens that show the badge.
 */
public class BulletinGroup{
	private String groupId;
	private String groupName;
	private String serverId;
	private int icon;
	/**
	 * updateTime and lastGetTime are kept as Strings, with no format enforced here.
	 */
	private String updateTime;
	/**
	 * Both counters default to 0, and setting one never changes the other, so callers update each
	 * separately.
	 */
	private int newCount;
	private String lastGetTime;
	private int unReadCount;

	/**
	 * All String fields start null and both counters and icon start at 0.
	 */
	public BulletinGroup() {
		super();
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public int getNewCount() {
		return newCount;
	}

	public void setNewCount(int newCount) {
		this.newCount = newCount;
	}

	public String getLastGetTime() {
		return lastGetTime;
	}

	public void setLastGetTime(String lastGetTime) {
		this.lastGetTime = lastGetTime;
	}

	public int getUnReadCount() {
		return unReadCount;
	}

	public void setUnReadCount(int unReadCount) {
		this.unReadCount = unReadCount;
	}
}
