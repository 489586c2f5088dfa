/*
 * Plain Serializable bean describing one app; it only stores and returns values, with no checks or
 * derived fields. It can be built empty or from ten values, with the remaining two set through
 * setters.
 */
package com.mellavex.esenface.application.bean;

import java.io.Serializable;

/**
 * An app offered by the server or stored in the local app table. status and filePath (the local
 * icon path) are not part of the constructors and are set afterwards.
 */
public class AppEntity implements Serializable{
	/**
	 * Fixed serialization version; changing it makes instances serialized with the old value fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private String aid;
	private String name;
	private String version;
	private String changeTime;
	private String iconName;
	/**
	 * Size is a double, so it may carry a fraction; it is 0.0 when the no-argument constructor is
	 * used and it is never set.
	 */
	private double fileSize;
	private String project;
	private String packageName;
	private String acticityName;
	private String des;
	/**
	 * status starts null with either constructor; only setStatus changes it.
	 */
	private String status;
	private String filePath;

	/**
	 * Leaves every String field null and fileSize 0.0 until setters run.
	 */
	public AppEntity() {
		super();
	}

	/**
	 * Argument order matters: every parameter except fileSize is a String, so swapping two String
	 * arguments compiles silently and stores values in the wrong fields.
	 */
	public AppEntity(String aid, String name, String version, String changeTime, String iconName,
			double fileSize, String project, String packageName, String acticityName, String des) {
		super();
		this.aid = aid;
		this.name = name;
		this.version = version;
		this.changeTime = changeTime;
		this.iconName = iconName;
		this.fileSize = fileSize;
		this.project = project;
		this.packageName = packageName;
		this.acticityName = acticityName;
		this.des = des;
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getChangeTime() {
		return changeTime;
	}

	public void setChangeTime(String changeTime) {
		this.changeTime = changeTime;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public double getFileSize() {
		return fileSize;
	}

	public void setFileSize(double fileSize) {
		this.fileSize = fileSize;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getActicityName() {
		return acticityName;
	}

	public void setActicityName(String acticityName) {
		this.acticityName = acticityName;
	}

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
