/*
 * Mutable record of one server account, built either empty or with its identity, address and
 * credentials. userName, islogin and version are filled later through setters.
 */
package com.mellavex.esenface.personalsetting.server.bean;

/**
 * A server account as stored in the server table. id is the row id; userPw is the encrypted
 * password.
 */
public class Server{
	private String id;
	private String serverId;
	private String serverName;
	private String serverUrl;
	private String userId;
	private String userPw;
	private String userName;
	private String islogin;
	private String version;

	public Server() {
		super();
	}

	/**
	 * userName, islogin and version stay null with this constructor.
	 */
	public Server(String id, String serverId, String serverName, String serverUrl, String userId,
			String userPw) {
		super();
		this.id = id;
		this.serverId = serverId;
		this.serverName = serverName;
		this.serverUrl = serverUrl;
		this.userId = userId;
		this.userPw = userPw;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Returned as stored; nothing in this class decrypts it.
	 */
	public String getUserPw() {
		return userPw;
	}

	public void setUserPw(String userPw) {
		this.userPw = userPw;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getIslogin() {
		return islogin;
	}

	public void setIslogin(String islogin) {
		this.islogin = islogin;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
