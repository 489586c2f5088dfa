/*
 * Serializable bean for one directory person: contact details, an organisation id, a type string,
 * a btn flag and redcaption for highlighted display.
 */
package com.mellavex.esenface.contacts.bean;

import java.io.Serializable;

/**
 * A user of the company directory. Passed to ContactInfoActivity as the Serializable extra
 * "person". redcaption is the caption with the search match marked in HTML, empty when unmarked.
 */
public class Person implements Serializable{
	/**
	 * Fixed serialization version; changing it breaks reading instances serialized with the old
	 * value.
	 */
	private static final long serialVersionUID = 1L;
	private String userId;
	private String caption;
	private String email;
	private String tel;
	private String orgId;
	private String type;
	/**
	 * Starts as an empty string rather than null, so getRedcaption returns non-null unless
	 * setRedcaption is given null; an empty value means no highlight.
	 */
	private String redcaption = "";
	private boolean btn;

	public Person() {
		super();
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRedcaption() {
		return redcaption;
	}

	public void setRedcaption(String redcaption) {
		this.redcaption = redcaption;
	}

	public void setBtn(boolean btn) {
		this.btn = btn;
	}
}
