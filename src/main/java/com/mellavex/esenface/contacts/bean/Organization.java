/*
 * Plain bean for one organisation node holding its id, caption, parent id, a type string and a
 * boolean btn; values are stored without checks.
 */
package com.mellavex.esenface.contacts.bean;

/**
 * An organisation (department) of the company directory.
 */
public class Organization{
	private String orgId;
	private String caption;
	private String parentId;
	private String type;
	private boolean btn;

	/**
	 * btn starts false and the String fields start null.
	 */
	public Organization() {
		super();
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setBtn(boolean btn) {
		this.btn = btn;
	}
}
