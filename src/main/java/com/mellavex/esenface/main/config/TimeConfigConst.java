/*
 * Item key prefixes for the refresh-time table; TimeConfigManager appends the server id to most,
 * the server URL to LOG, and nothing to APPLOG.
 */
package com.mellavex.esenface.main.config;

public class TimeConfigConst {
	/* 在时间配置表中各个项所对应的值 */
	public static final String INTERLETTER = "interletter"; // 内部联络刷新时间 
	public static final String BUllETIN = "bulletin";		//通知公告 刷新时间
	public static final String CONTACT = "contact";			//联系人刷新时间
	public static final String APPLICATION = "application";  //组织应用刷新时间
	public static final String LOG = "log";				//日志刷新时间
	public static final String APPLOG = "applog";		//@我刷新时间
	public static final String BBSTOPIC ="bbstopic";	//文档中心刷新时间
}
