/*
 * Serializable value holder for one discussion topic's data, with getters and setters and no other
 * logic. Every field except bbsicon is a String, so fields such as replycount, browsecount and
 * uploadcount carry their values as text and must be parsed before any arithmetic. The short
 * constructor fills only the reply and activity fields and leaves the name, author, on-top and
 * group fields to the setters.
 */
package com.mellavex.esenface.bbs.bean;

import java.io.Serializable;

public class BBSTopic implements Serializable{
	/**
	 * Java serialization checks this id when deserializing, so it must stay unchanged while the
	 * serialized form stays compatible, and must change when a field change breaks that form.
	 */
	private static final long serialVersionUID = -7696975614906343202L;
	private String topicId;
	private String name;
	/**
	 * The on-top state is held as text alongside its own change time, and nothing here checks that
	 * the two agree.
	 */
	private String ontop;
	private String onTopChangeTime;
	private String authorid;
	private String authorname;
	private String replycount;
	private String browsecount;
	private String content;
	private String createtime;
	private String recentlyreplaytime;
	private String recentlyreplyname;
	private String recentlyreplyid;
	private String uploadcount;
	private String groupid;
	private String serverid;
	/**
	 * This is the only int field, so it defaults to 0, whereas unset String fields are null.
	 */
	private int bbsicon;
	
	public BBSTopic(){
		super();
	}
	
	/**
	 * Sets eight fields; name, ontop, onTopChangeTime, authorid, authorname, createtime, groupid
	 * and serverid stay null and bbsicon stays 0.
	 */
	public BBSTopic(String topicId, String replycount, String browsecount,
			String content, String recentlyreplaytime,
			String recentlyreplyname, String recentlyreplyid,
			String uploadcount) {
		super();
		this.topicId = topicId;
		this.replycount = replycount;
		this.browsecount = browsecount;
		this.content = content;
		this.recentlyreplaytime = recentlyreplaytime;
		this.recentlyreplyname = recentlyreplyname;
		this.recentlyreplyid = recentlyreplyid;
		this.uploadcount = uploadcount;
	}

	public String getTopicId() {
		return topicId;
	}
	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getOntop() {
		return ontop;
	}
	public void setOntop(String ontop) {
		this.ontop = ontop;
	}
	public String getOnTopChangeTime() {
		return onTopChangeTime;
	}

	public void setOnTopChangeTime(String onTopChangeTime) {
		this.onTopChangeTime = onTopChangeTime;
	}

	public String getAuthorid() {
		return authorid;
	}
	public void setAuthorid(String authorid) {
		this.authorid = authorid;
	}
	public String getAuthorname() {
		return authorname;
	}
	public void setAuthorname(String authorname) {
		this.authorname = authorname;
	}
	public String getReplycount() {
		return replycount;
	}
	public void setReplycount(String replycount) {
		this.replycount = replycount;
	}
	public String getBrowsecount() {
		return browsecount;
	}
	public void setBrowsecount(String browsecount) {
		this.browsecount = browsecount;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getCreatetime() {
		return createtime;
	}
	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}
	public String getRecentlyreplaytime() {
		return recentlyreplaytime;
	}
	public void setRecentlyreplaytime(String recentlyreplaytime) {
		this.recentlyreplaytime = recentlyreplaytime;
	}
	public String getRecentlyreplyname() {
		return recentlyreplyname;
	}
	public void setRecentlyreplyname(String recentlyreplyname) {
		this.recentlyreplyname = recentlyreplyname;
	}
	public String getRecentlyreplyid() {
		return recentlyreplyid;
	}
	public void setRecentlyreplyid(String recentlyreplyid) {
		this.recentlyreplyid = recentlyreplyid;
	}
	public String getUploadcount() {
		return uploadcount;
	}
	public void setUploadcount(String uploadcount) {
		this.uploadcount = uploadcount;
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

	public int getBbsicon() {
		return bbsicon;
	}

	public void setBbsicon(int bbsicon) {
		this.bbsicon = bbsicon;
	}
	
}
