/*
 * Shared constants for the internal-message code. They hold the activity class names that pick the
 * polling interval, the message and read-state codes, the attachment types, the request intervals
 * in milliseconds, and the Handler what codes for sends, groups and list updates.
 */
package com.mellavex.esenface.interletter.util;

public class MsgConst {
	/**
	 * Compared with the current activity name by the polling loop; these three names and their pad
	 * variants select the short interval.
	 */
	public static final String MSG_LIST_CLASS_NAME = "com.mellavex.esenface.interletter.activity.InterLetterListActivity";
	public static final String MSG_TO_ONE_CLASS_NAME = "com.mellavex.esenface.interletter.activity.MsgToOneActivity";
	public static final String MSG_TO_SOME_CLASS_NAME = "com.mellavex.esenface.interletter.activity.MsgToSomeActivity";
	
	public static final String MSG_LIST_CLASS_NAME_PAD = "com.mellavex.esenface4pad.interletter.activity.InterLetterListActivity";
    public static final String MSG_TO_ONE_CLASS_NAME_PAD = "com.mellavex.esenface4pad.interletter.activity.MsgToOneActivity";
    public static final String MSG_TO_SOME_CLASS_NAME_PAD = "com.mellavex.esenface4pad.interletter.activity.MsgToSomeActivity";
	
	//消息类型
	/**发送**/
	public static final int SENT = 1;
	/**接收**/
	public static final int RECEIVED = 0;
	
	//消息阅读状态
	/** 未读**/
	public static final int IS_NOT_READ = 1;
	/** 已读**/
	public static final int IS_READ = 0;
    
	/**
	 * 附件类型
	 * 
	 * */
	public static final int COMMON_FILE = 2;
	/**
	 * Pictures found in message content and sent pictures are stored as PIC_FILE; attachments
	 * listed by the server are stored as COMMON_FILE.
	 */
	public static final int PIC_FILE = 1;
	
	// 预定义参数：从服务器获取信息的请求时间间隔
    public static final int SHORT_TIME_REQUEST = 8000;
    /**
     * Polling intervals in milliseconds used by InterLetterListHelper; DELAY_TIME is the wait
     * before the first run.
     */
    public static final int LONG_TIME_REQUEST = 30000;
    public static final int DELAY_TIME = 5000;
    
	// 标记发送图片或者不包含图片的消息
	public static final int POST_WITH_PHOTO = 1;
	public static final int POST_WITH_NO_PHOTO = 2;
	/**
	 * Sent by MsgToOneHelper with an errorMsg text when an upload returns nothing, returns a
	 * status other than ok, or returns bad JSON.
	 */
	public static final int POST_WITH_PHOTO_FAIL = 3;
	
	//发送消息到服务器非图片类消息
	public static final int POST_MSG_FAIL = 4;
	public static final int POST_MSG_SUCCESS = 5;
	
	//群组的相关操作
	public static final int CREATE_GROUP_SUCCESS = 6;
	public static final int CREATE_GROUP_FAIL = 7;
	
	public static final int UPDATE_GROUP_SUCCESS = 8;
	public static final int UPDATE_GROUP_FAIL = 9;
	
	//更新UI界面
	public static final int UPDATE_UI_LISTVIEW = 0;
	
	//服务器返回的错误信息
	public static final String ERROR_MSG = "errorMsg";	
	
	public static final int IMAGE_OPEN = 1;
	public static final int CAMERA_OPEN = 2;
	
	//机构部门前缀
	public static final String ORG_PREFIX = "org$all$";

}
