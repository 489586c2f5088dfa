/*
 * Immutable record of one message group, built with or without its create and update times.
 */
package com.mellavex.esenface.interletter.dto;

/**
 * A message group. contactIds and contactNames are comma-separated lists.
 */
public class InterMessageGroup{
	private String groupId;
	private String groupName;
	/**
	 * Both lists are kept as raw strings; this class neither splits them nor checks that ids and
	 * names have the same count.
	 */
	private String contactIds;
	private String contactNames;
	private String createTime;
	private String updateTime;

	/**
	 * createTime and updateTime stay null with this constructor.
	 */
	public InterMessageGroup(String groupId, String groupName, String contactIds,
			String contactNames) {
		super();
		this.groupId = groupId;
		this.groupName = groupName;
		this.contactIds = contactIds;
		this.contactNames = contactNames;
	}

	public InterMessageGroup(String groupId, String groupName, String contactIds,
			String contactNames, String createTime, String updateTime) {
		super();
		this.groupId = groupId;
		this.groupName = groupName;
		this.contactIds = contactIds;
		this.contactNames = contactNames;
		this.createTime = createTime;
		this.updateTime = updateTime;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getContactIds() {
		return contactIds;
	}

	public String getContactNames() {
		return contactNames;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getUpdateTime() {
		return updateTime;
	}
}
