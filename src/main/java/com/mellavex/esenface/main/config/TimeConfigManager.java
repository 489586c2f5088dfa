/*
 * Static helpers that build item keys and pass them to TimeConfigDao. initTimeConfig must run
 * first: it creates the table and seeds one row per key, and updateTimeConfig only changes
 * existing rows. Normal items take the serverId suffix, the log item takes serverUrl, and the
 * applog item takes no suffix. Each getter and updater must use the same suffix as its seed row,
 * or it will miss that row. Getters return null when no row is found.
 */
package com.mellavex.esenface.main.config;

import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.DBUtil;

/**
 * 时间配置管理类
 */
public class TimeConfigManager {
	/**
	 * 初始话时间配置表所有信息，以免后续操作用户ID查询为空
	 */
	public static void initTimeConfig(){
		TimeConfigDao dao = new TimeConfigDao();
		// 如果表不存在，就创建
			DBUtil.createTable(dao.CREATE_TAB_TIME_CONFIG, true, null);
			// Each key is seeded with an empty lastTime; insertTimeConfig skips keys that are
			// already stored.
			TimeConfig interletter = new TimeConfig(TimeConfigConst.INTERLETTER+Constants.serverId, "");
			TimeConfig bulletin = new TimeConfig(TimeConfigConst.BUllETIN+Constants.serverId, "");
			TimeConfig contact = new TimeConfig(TimeConfigConst.CONTACT+Constants.serverId, "");
			TimeConfig application = new TimeConfig(TimeConfigConst.APPLICATION+Constants.serverId, "");
			TimeConfig bbstopic = new TimeConfig(TimeConfigConst.BBSTOPIC+Constants.serverId, "");
			TimeConfig log = new TimeConfig(TimeConfigConst.LOG+Constants.serverUrl,"");
			TimeConfig applog = new TimeConfig(TimeConfigConst.APPLOG,"");
			dao.insertTimeConfig(interletter);
			dao.insertTimeConfig(bulletin);
			dao.insertTimeConfig(contact);
			dao.insertTimeConfig(application);
			dao.insertTimeConfig(bbstopic);
			dao.insertTimeConfig(log);
			dao.insertTimeConfig(applog);
	}
	
	/**
	 * 根据Item获得 时间信息
	 * @param item 普通分组，！！！！@我例外，查看@我的时候，动态跟新服务器，所以没有按照服务器分组
	 * @return
	 */
	public static String getLastTimeByItem(String item){
		TimeConfigDao tdao = new TimeConfigDao();
		// For example, item "contact" with serverId "3" looks up the key "contact3".
		TimeConfig config =tdao.getTimeConfigByItem(item+Constants.serverId);
		return config!=null?config.getLastTime():null;
	}
	
	
	/**
	 * 根据Item修改 时间信息
	 * @param item  普通分组，！！！！@我例外，查看@我的时候，动态跟新服务器，所以没有按照服务器分组
	 */
	public static void updateLastTimeByItem(String item,String lastTime){
		TimeConfigDao tdao = new TimeConfigDao();
		// Has no effect unless initTimeConfig has seeded this key.
		tdao.updateTimeConfig(new TimeConfig(item+Constants.serverId, lastTime));
	}
	
	/**
	 * 获取日志更新时间
	 * @return
	 */
	public static String getLogLastTime(String item){
		TimeConfigDao tdao = new TimeConfigDao();
		// The serverUrl suffix matches the log row seeded in initTimeConfig.
		TimeConfig config = tdao.getTimeConfigByItem(item+Constants.serverUrl);
		return config!=null?config.getLastTime():null;
	}
	
	/**
	 * 修改日志更新时间
	 * @param item
	 * @param lastTime
	 */
	public static void updateLogLastTime(String item,String lastTime){
		TimeConfigDao tdao = new TimeConfigDao();
		tdao.updateTimeConfig(new TimeConfig(item+Constants.serverUrl, lastTime));
	}
	
	/**
	 * 获取@我更新时间
	 * @return
	 */
	public static String getAppLogLastTime(String item){
		TimeConfigDao tdao = new TimeConfigDao();
		// No suffix is added, matching the applog row seeded in initTimeConfig.
		TimeConfig config = tdao.getTimeConfigByItem(item);
		return config!=null?config.getLastTime():null;
	}
	
	/**
	 * 修改@我更新时间
	 * @param item
	 * @param lastTime
	 */
	public static void updateAppLogLastTime(String item,String lastTime){
		TimeConfigDao tdao = new TimeConfigDao();
		tdao.updateTimeConfig(new TimeConfig(item, lastTime));
	}
	
}
