/*
 * Android Parcelable holder for one reply, so a reply can be written to a Parcel and rebuilt from
 * it. writeToParcel and the Parcel constructor move all seven fields in one fixed order that
 * differs from the declaration order, and the two methods must stay in step.
 */
package com.mellavex.esenface.bbs.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Reply implements Parcelable{

	private String bbsid;
	private String replyid;
	private String authorid;
	private String createtime;
	private String replycontent;
	private String authorname;
	/**
	 * Holds the HTML built by BBSDao.getReplyListByBBSID, or an empty string when the reply has no
	 * files; the reply table does not store it.
	 */
	private String attachment;


	public Reply() {
		super();
	}

	public String getBbsid() {
		return bbsid;
	}

	public void setBbsid(String bbsid) {
		this.bbsid = bbsid;
	}

	public String getReplyid() {
		return replyid;
	}

	public void setReplyid(String replyid) {
		this.replyid = replyid;
	}

	public String getAuthorid() {
		return authorid;
	}

	public void setAuthorid(String authorid) {
		this.authorid = authorid;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getReplycontent() {
		return replycontent;
	}

	public void setReplycontent(String replycontent) {
		this.replycontent = replycontent;
	}

	public String getAuthorname() {
		return authorname;
	}

	public void setAuthorname(String authorname) {
		this.authorname = authorname;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order is bbsid, replyid, authorid, attachment, authorname, createtime, replycontent.
		// Every value is a String, so a mismatch with the reader would swap fields silently
		// instead of failing.
		dest.writeString(bbsid);
		dest.writeString(replyid);
		dest.writeString(authorid);
		dest.writeString(attachment);
		dest.writeString(authorname);
		dest.writeString(createtime);
		dest.writeString(replycontent);
	}
	
	/**
	 * Android looks up this static field by name to rebuild replies from parcels.
	 */
	public static final Parcelable.Creator<Reply> CREATOR = new Creator<Reply>()
	{

		@Override
		public Reply[] newArray(int size) {
			return new Reply[size];
		}

		@Override
		public Reply createFromParcel(Parcel in)
		{
			return new Reply(in);
		}
		
	};
	
	public Reply(Parcel in)
	{
		bbsid = in.readString();
		replyid = in.readString();
		authorid = in.readString();
		attachment = in.readString();
		authorname = in.readString();
		createtime = in.readString();
		replycontent = in.readString();
	}
}
