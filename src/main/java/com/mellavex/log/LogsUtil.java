/*
 * Collects usage and error log entries and periodically uploads them to the server. Callers open
 * an entry with an addLogItemToMap overload, which parks a LogItem in the static LogMap under its
 * operation id. They can optionally adjust it with updateLogItemByOperId, then close it with
 * addLogItemToTable, which hands the id to LogDao and drops the pending item. A LogsUtil instance
 * drives uploads: sendLogOnClock schedules getLogInfoAndSend2Server on the Handler, which dumps
 * the rows for the current server URL into a JSON text file and posts that file from a worker
 * thread. On a "success" reply, the worker sends CLEAR_LOGTABLE back to the Handler.
 */
package com.mellavex.log;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mellavex.file.FileUtil;
import com.mellavex.file.HttpDownloader;
import com.mellavex.util.AppConst;
import com.mellavex.esenface.log.DeviceInfo;
import com.mellavex.util.StrFunc;
import com.mellavex.util.Util;
import com.esenutil.log.LogItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分析日志收集
 * 
 */
public class LogsUtil {
	// 定时发送间隔时间
	public final static long EACH_LOG_SEND_TIME = 1000 * 60 * 60;
	// 启动程序延迟执行时间
	public final static long LOG_DELAY_TIME = 20000;

	// 修改数据库清空日志表
	public final static int CLEAR_LOGTABLE = 303030;

	// 默认信息级别
	public final static int LEVERL_INFO = 1;
	// 警告级别
	public static final int LEVERL_WARN = 2;
	// 错误级别
	public final static int LEVERL_ERROR = 3;
	// 程序异常级别
	public final static int LEVERL_FATAL = 4;

	// MP-手机应用ID
	public static String ESENFACE = "MP";
	// MB-报表应用ID
	public static String ESENBI = "MB";
	// 搜索应用ID
	public static String SearchApp = "";

	// MP系统
	/** 系统启动(完成) **/
	public static String ES_START_FINISH = "MP000000VE";
	/** 切入切出 **/
	public static String ES_MAIN_IO = "MP000100VE";

	// MP010000-组织管理
	/** 切入切出（组织管理） **/
	public static String ES_SM_IN_OUT = "MP010000VE";
	/** 新增 **/
	public static String ES_SM_ADD = "MP010100NE";
	/** 删除 **/
	public static String ES_SM_DEL = "MP010101DE";
	/** 修改 **/
	public static String ES_SM_UP = "MP010102ED";
	/** 登录服务器 **/
	public static String ES_LOGIN_SERVER = "MP010200LG";
	/** 注销登录 **/
	public static String ES_LOGOUT_SERVER = "MP010201LO";

	// MP020000-公告板块
	/** 切入切出（公告目录） **/
	public static String ES_BULLETIN_GROUP = "MP020000VE";
	/** 切入切出（公告详细信息） **/
	public static String ES_BULLETIN_DETAIL = "MP020100VE";

	// MP030000-论坛管理
	/** 切入切出（论坛目录） **/
	public static String ES_BBS_IN_OUT = "MP030000VE";
	/** 切入切出（论坛帖子详细信息） **/
	public static String ES_BBS_DETAIL = "MP030100VE";
	/** 浏览（回复正文） **/
	public static String ES_BBS_REPLY = "MP030200ZZ";
	/** 切入切出（发帖目录） **/
	public static String ES_BBS_POST_IN_OUT = "MP030300ZZ";
	/** 发帖 **/
	public static String ES_BBS_POST = "MP030301NE";

	// MP040000-消息
	/** 切入切出（消息列表） **/
	public static String ES_MSG_IO = "MP040000VE";
	/** 切入切出（消息列表） **/
	public static String ES_INTERLETTER_LIST_IN_OUT = "MP040100VE";
	/** 切入切出（发消息详细信息） **/
	public static String ES_INTERLETTER_DETAIL = "MP040200VE";
	/** 发送消息 **/
	public static String ES_INTERLETTER_SEND = "MP040201ZZ";

	// MP050000-通讯录
	/** 切入切出（通讯录目录） **/
	public static String ES_CONTACT_IO = "MP050000VE";
	/** 切入切出（组织目录） **/
	public static String ES_CONTACT_IO_ORG = "MP050100VE";
	/** 搜索结果 **/
	public static String ES_CONTACT_SEARCH = "MP050200SE";
	/** 切入切出（联系人信息详情） **/
	public static String ES_CONTACT_INFO = "MP050300VE";
	// MP060000-应用
	/** 切入切出（应用目录） **/
	public static String ES_APPLICATION_IO = "MP060000VE";
	/** 应用下载 **/
	public static String ES_APPLICATION_DOWN = "MP060100DW";
	/** 应用打开 **/
	public static String ES_APPLICATION_OPEN = "MP060101ZZ";
	/** 应用上传 **/
	public static String ES_APPLICATION_UP = "MP060102ZZ";
	/** 切入切出（应用信息详情） **/
	public static String ES_APPLICATION_DETAIL = "MP060200VE";

	// MP110000-设置
	/** 切入切出（设置目录） **/
	public static String ES_PERSONALSETTING_IO = "MP110000VE";
	/** 查看(个人信息目录) **/
	public static String ES_PERSONALSETTING_INFO = "MP110100VE";
	/** 编辑(个人信息) **/
	public static String ES_PERSONALSETTING_INFO_EDIT = "MP110101MD";
	/** 览(问题反馈目录) **/
	public static String ES_FEEDBACK_IO = "MP110200VE";
	/** 发消息(问题反馈消息) **/
	public static String ES_FEEDBACK_POST = "MP110201ZZ";
	/** 览(关于目录) **/
	public static String ES_ABOUTUS_IO = "MP110301VE";
	// MP110400-手势密码
	/** 查看(手势密码目录) **/
	public static String ES_GESTUREPWD_IO = "MP110400VE";
	/** 开启(手势密码目录) **/
	public static String ES_GESTUREPWD_OPEN = "MP110401EB";
	/** 关闭(手势密码目录) **/
	public static String ES_GESTUREPWD_CLOSE = "MP110402DB";
	/** 设置(手势密码目录) **/
	public static String ES_GESTUREPWD_SET = "MP110403MD";
	/** 认证(手势密码目录) **/
	public static String ES_GESTUREPWD_VERIFY = "MP110404ZZ";

	// MB000000-报表基础
	public static String ESENBI_IO = "MB000000VE";
	/** 切入切出（门户和看板目录） **/
	public static String ESENBI_PORTALLIST_IO = "MB010000VE";

	/** 刷新列表 **/
	public static String ESENBI_PORTALLIST_REFRESH = "MB010100DW";

	/** 查看门户（下载） **/
	public static String ESENBI_PORTALLIST_DOWN = "MB010200DW";
	/** 门户定制（上传） **/
	public static String ESENBI_PORTALLIST_UP = "MB010201DW";
	/** 门户删除（上传） **/
	public static String ESENBI_PORTALLIST_DEL = "MB010203DE";

	/** 切入切出（报表目录） **/
	public static String ESENBI_REPORTLIST_IO = "MB020000VE";
	/** 切入切出（报表目录-加载列表） **/
	public static String ESENBI_REPORTLIST_DOWN = "MB020100DW";

	/** 切入切出（报表） **/
	public static String ESENBI_REPORT_IO = "MB030000VE";

	/** 查看(报表) **/
	public static String ESENBI_REPORT_CHANGE = "MB030001VE";
	/** 报表定阅(报表) **/
	public static String ESENBI_REPORT_ORDER = "MB030100ZZ";

	/** 报表分享(报表) **/
	public static String ESENBI_REPORT_SHARE = "MB030101ZZ";

	// 020000-搜索应用
	/** 切入切出（进入原生搜素） **/
	public static String SearchApp_IO = "020000";
	/** 语音搜索 **/
	public static String SearchApp_SEARCH_VOICE = "020100";
	/** 手动输入搜索 **/
	public static String SearchApp_SEARCH_HAND = "020101";

	// 写日志异常的功能ID
	/** 捕获异常 **/
	public static String ESEN_EXCEPTION = "MP990000ZZ";

	/**
	 * Pending entries keyed by operation id; adding a second entry with the same id replaces the
	 * first before it is stored, and addLogItemToTable removes the key once the entry is handed to
	 * LogDao.
	 */
	public static Map<String, LogItem> LogMap = new HashMap<String, LogItem>();
	/**
	 * Operation id to display name, filled from the log.json asset by getLogNameJson; a name found
	 * here overrides the opName passed to any addLogItemToMap overload.
	 */
	public static Map<String, String> opNameMap = new HashMap<String, String>();

	/**
	 * Used only to ask Util.isRunningBackground whether the app is in the foreground before each
	 * scheduled upload.
	 */
	private Context context;
	/**
	 * Runs the scheduled upload runnable and receives the CLEAR_LOGTABLE message sent by the
	 * upload thread.
	 */
	private Handler handler;
	/**
	 * Written in getLogs2File and read later by the upload thread in sendToServer, with the number of
	 * rows written to the file.
	 */
	private String url2Send;
	private int count2Send;

	public LogsUtil(Handler handler, Context context) {
		this.handler = handler;
		this.context = context;
	}

	/**
	 * Formats the current time as "yyyy-MM-dd HH:mm:ss"; a new SimpleDateFormat is built on each
	 * call, so no formatter instance is shared between threads.
	 */
	public static String getStartTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = sdf.format(new Date()); // 现在日期
		return time;
	}

	/**
	 * 创建日志item并放入map中
	 */

	public static void addLogItemToMap(String operationid, String opName) {
		// Both the formatted start time, which getEachLog later sends as "start", and the raw
		// millisecond clock are recorded on the item.
		LogItem logItem = new LogItem();
		logItem.setStartTime(getStartTime());
		logItem.setStart(System.currentTimeMillis());
		// If log.json gave no name for this id, the lookup returns null and the caller's opName is
		// used instead.
		String jsonOpName = opNameMap.get(operationid);
		if (StrFunc.isNull(jsonOpName)) {
			logItem.setOpName(opName);
		} else {
			logItem.setOpName(jsonOpName);
		}

		// The server URL stamped here is what getLogs2File later filters on, so an entry is
		// uploaded only while AppConst.serverUrl still matches it.
		logItem.setUrl(AppConst.serverUrl);
		logItem.setUserId(AppConst.userName);
		LogMap.put(operationid, logItem);
	}

	/**
	 * 创建日志item并放入map中
	 */

	public static void addLogItemToMap(String operationid, String opName,
			String opResult) {
		// Same as the two-argument form, plus an initial result text that updateLogItemByOperId
		// can still overwrite before the entry is stored.
		LogItem logItem = new LogItem();
		logItem.setStartTime(getStartTime());
		logItem.setStart(System.currentTimeMillis());
		String jsonOpName = opNameMap.get(operationid);
		if (StrFunc.isNull(jsonOpName)) {
			logItem.setOpName(opName);
		} else {
			logItem.setOpName(jsonOpName);
		}
		logItem.setOpResult(opResult);
		logItem.setUrl(AppConst.serverUrl);
		logItem.setUserId(AppConst.userName);
		LogMap.put(operationid, logItem);
	}

	/**
	 * 创建日志item并放入map中
	 */

	public static void addLogItemToMap(String operationid, String opName,
			String opResult, String opDetail) {
		// Adds a free-text detail to the result; addExceptionLog routes stack traces into this
		// field through the five-argument overload.
		LogItem logItem = new LogItem();
		logItem.setStartTime(getStartTime());
		logItem.setStart(System.currentTimeMillis());
		String jsonOpName = opNameMap.get(operationid);
		if (StrFunc.isNull(jsonOpName)) {
			logItem.setOpName(opName);
		} else {
			logItem.setOpName(jsonOpName);
		}
		logItem.setOpResult(opResult);
		logItem.setOpDetail(opDetail);
		logItem.setUrl(AppConst.serverUrl);
		logItem.setUserId(AppConst.userName);
		LogMap.put(operationid, logItem);
	}

	/**
	 * 创建日志item并放入map中
	 */

	public static void addLogItemToMap(String operationid, String opName,
			String opResult, String opDetail, int logType) {
		// The only overload that sets the log level; the others leave logType at the LogItem
		// default, and getEachLog sends 0 as LEVERL_INFO.
		LogItem logItem = new LogItem();
		logItem.setStartTime(getStartTime());
		logItem.setStart(System.currentTimeMillis());
		String jsonOpName = opNameMap.get(operationid);
		if (StrFunc.isNull(jsonOpName)) {
			logItem.setOpName(opName);
		} else {
			logItem.setOpName(jsonOpName);
		}
		logItem.setOpResult(opResult);
		logItem.setOpDetail(opDetail);
		logItem.setLogType(logType);
		logItem.setUrl(AppConst.serverUrl);
		logItem.setUserId(AppConst.userName);
		LogMap.put(operationid, logItem);
	}

	/**
	 * 创建日志item并放入map中
	 */

	public static void addLogItemToMap(String operationid, String opName,
			String resourceId, String resourceName, boolean hasResource) {
		// The boolean only separates this overload from the four-String one that takes opResult
		// and opDetail; its value is not read.
		LogItem logItem = new LogItem();
		logItem.setStartTime(getStartTime());
		logItem.setStart(System.currentTimeMillis());
		String jsonOpName = opNameMap.get(operationid);
		if (StrFunc.isNull(jsonOpName)) {
			logItem.setOpName(opName);
		} else {
			logItem.setOpName(jsonOpName);
		}
		logItem.setResourceId(resourceId);
		logItem.setResourceName(resourceName);
		logItem.setUrl(AppConst.serverUrl);
		logItem.setUserId(AppConst.userName);
		LogMap.put(operationid, logItem);
	}

	/**
	 * 结束计时并存库
	 * 
	 * @param operationid
	 */
	public static void addLogItemToTable(String operationid) {
		// Stores the entry with a duration (hasDuration true) before removing it from LogMap, so
		// the DAO call runs while the pending item is still reachable under this id.
		new LogDao().addLog(operationid, true);
		if (LogMap.containsKey(operationid)) {
			// 清除此item
			LogMap.remove(operationid);
		}
	}

	/**
	 * 更新map中日志item的结果
	 * 
	 * @param opId
	 */
	public static void updateLogItemByOperId(String opId, String opResult) {
		// Acts only on a pending entry; if the id was never added or was already stored by
		// addLogItemToTable, the call does nothing.
		LogItem logItem = LogMap.get(opId);
		if (logItem != null) {
			logItem.setOpResult(opResult);
		}
	}

	/**
	 * 更新map中日志item的结果和级别
	 * 
	 * @param opId
	 */
	public static void updateLogItemByOperId(String opId, String opResult,
			int logType) {
		LogItem logItem = LogMap.get(opId);
		if (logItem != null) {
			logItem.setOpResult(opResult);
			logItem.setLogType(logType);
		}
	}

	/**
	 * Variant used by addExceptionLog with hasDuration false, for entries that are stored right
	 * after being created.
	 */
	public static void addLogItemToTable(String operationid, boolean hasDuration) {
		LogDao logDao = new LogDao();
		logDao.addLog(operationid, hasDuration);
		if (LogMap.containsKey(operationid)) {
			// 清除此item
			LogMap.remove(operationid);
		}
	}

	/**
	 * 加载配置文件
	 */

	public static void getLogNameJson(Context context) {
		try {
			// Expects a flat JSON object whose keys are operation ids and whose values are names;
			// a repeated key overwrites the earlier name.
			InputStream is = context.getAssets().open("www/log.json");
			String logJson = FileUtil.inputStream2String(is);
			try {
				JSONObject logObj = new JSONObject(logJson);
				Iterator<String> it = logObj.keys();
				while (it.hasNext()) {
					String key = it.next();
					String value = logObj.getString(key);
					opNameMap.put(key, value);
				}
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a missing asset or invalid JSON, is logged through
			// addExceptionLog. Names read before the failure stay in opNameMap.
			LogsUtil.addExceptionLog(e.getMessage(),
					LogsUtil.getStackTrace(e));
		}
	}

	/**
	 * 每个一段时间发送日志到服务器
	 */
	public void sendLogOnClock() {
		// 安照EACH_LOG_SEND_TIME进行间隔时间发送
		handler.postDelayed(new Runnable() {

			// First run comes LOG_DELAY_TIME after sendLogOnClock; each run then re-posts itself,
			// so the hourly interval is counted from the end of the previous run.
			@Override
			public void run() {
				try {
					// 判断App是否运行再后台
					if (!Util.isRunningBackground(context)) {
						// 运行在前台才上传日志
						getLogInfoAndSend2Server();
					}
					// Re-posted even when the app is in the background, so the check repeats every
					// EACH_LOG_SEND_TIME while the handler is alive.
					handler.postDelayed(this, EACH_LOG_SEND_TIME);
				} catch (Exception e) {
					e.printStackTrace();
					LogsUtil.addExceptionLog(e.getMessage(),
							LogsUtil.getStackTrace(e));
				}
			}
		}, LOG_DELAY_TIME);

	}

	/**
	 * 取得所有纪录，存到文件里，并发给服务器
	 */
	protected void getLogInfoAndSend2Server() {
		try {
			// The file name comes from the current second, and getLogs2File returns false when
			// there are no rows or writing failed, in which case nothing is uploaded.
			String fn = getLogFilePath();
			if (getLogs2File(fn)) {
				this.sendToServer(fn);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogsUtil.addExceptionLog(e.getMessage(),
					LogsUtil.getStackTrace(e));
		}
	}

	/**
	 * 分批取得日志，将日志转换为json格式，写入文件，写入成功返回true
	 * 
	 * @param filePath
	 *            日志文件存放地址
	 */
	private boolean getLogs2File(String filePath)

	{
		boolean sScuss = false;
		LogDao logDao = new LogDao();
		// Captured here so the upload thread can report which server's rows were sent, even if
		// AppConst.serverUrl changes while the upload runs.
		url2Send = AppConst.serverUrl;
		int logTotalCount = 0;

		// Only rows whose stored URL equals the current server URL are read.
		List<LogItem> logs = logDao.getLogListByServerUrl(AppConst.serverUrl);
		logTotalCount = logs.size();
		// The row count is recorded before writing and passed as arg1 of CLEAR_LOGTABLE after a
		// successful upload.
		count2Send = logTotalCount;

		try {
			// 根据每次写入条数算出需要循环的次数，即总条数除以每次写入条数
			int everyPageSize = 10;
			if (logs != null && logs.size() != 0) {
				int writeCount = 0;
				int lastWriteSize = 0;
				// Example: 15 rows give 15 % 10 = 5, so writeCount = 2 and the last batch holds 5;
				// 20 rows divide evenly, giving 2 full batches of 10.
				if (logTotalCount % everyPageSize != 0) {
					/*
					 * 如果不能整除，需多写一批，最后一批只写余数条，如15条分2批，最后一批5条。
					 */
					writeCount = logTotalCount / everyPageSize + 1;
					// The remainder of a division by everyPageSize is always smaller than
					// everyPageSize, so this always picks the remainder.
					lastWriteSize = (everyPageSize < (logTotalCount % everyPageSize)) ? everyPageSize
							: (logTotalCount % everyPageSize);
				} else {
					/*
					 * 如果能整除，说明每批都是整页，如100/10=10批，每批10条。
					 */
					writeCount = logTotalCount / everyPageSize;
					lastWriteSize = everyPageSize;
				}

				// Only the first batch opens the JSON object; logStr is reset to empty after every
				// write, so later batches carry just entries and the appended pieces form one
				// document.
				String logStr = "{\"logs\":[";
				for (int i = 0; i < writeCount; i++) {
					int eachPageSize = (i == writeCount - 1) ? lastWriteSize
							: everyPageSize;
					// 逐条加入
					for (int j = 0; j < eachPageSize; j++) {
						// Batch i covers indices i*10 to i*10+size-1; with 15 rows the second
						// batch reads indices 10 through 14.
						LogItem log = logs.get(i * everyPageSize + j);
						String ecahLogStr = getEachLog(log);
						// Rows that produce a null or empty string are skipped, so they add no
						// comma.
						if (!StrFunc.isNull(ecahLogStr)) {
							logStr = logStr + ecahLogStr + ",";
						}
					}
					if (i == writeCount - 1) {
						// The last batch drops the final character, which is the trailing comma
						// after the last entry, then closes the array and appends the device
						// object under "mobile".
						logStr = logStr.substring(0, logStr.length() - 1);
						logStr = logStr + "],\"mobile\":"
								+ getDeviceObj().toString() + "}";
					}
					FileUtil.writeStrToFile(filePath, logStr, true);
					logStr = "";// 清空每写一批数据后的本地缓存

				}
				// Reached only after every batch was written; any exception in getEachLog or the
				// file write leaves the result false.
				sScuss = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sScuss;
	}

	/**
	 * Builds one upload entry. Exceptions propagate, so getLogs2File abandons the whole file if a
	 * single row fails, for instance when modId is null or shorter than two characters.
	 */
	public String getEachLog(LogItem log) throws Exception {
		if (log == null) {
			return null;
		}
		String appId = log.getAppId();
		String modId = log.getModId();
		JSONObject logObj = new JSONObject();

		String ip = DeviceInfo.getInstance().getIp();
		logObj.put("loginIp", ip);
		// A stored level of 0 is sent as 1 (LEVERL_INFO).
		logObj.put("logType", log.getLogType() == 0 ? 1 : log.getLogType());
		logObj.put("start", log.getStartTime());
		logObj.put("duration", log.getDuration());
		logObj.put("caption", log.getOpResult());
		logObj.put("loginId", log.getUserId());
		logObj.put("appId", appId);
		// operType is the app id, the first two characters of modId and six zeros; for appId "MB"
		// and modId "0301" it is "MB03000000". operId joins appId, the full modId and opId.
		logObj.put("operType", appId + modId.substring(0, 2) + "000000");
		logObj.put("operId", appId + modId + log.getOpId());
		logObj.put("operName", log.getOpName());
		logObj.put("resourceId", log.getResourceId());
		logObj.put("resourceName", log.getResourceName());
		logObj.put("detail", log.getOpDetail());
		return logObj.toString();
	}

	/**
	 * @return 返回日志文件地址
	 */
	private String getLogFilePath() {
		// 以当前时间为日志文件名
		String tmpName = LogsUtil.getFileNameByDate();
		// The name is the current time as yyyyMMddHHmmss plus ".txt", placed in the "logs"
		// directory that creatSDDir returns.
		String logName = tmpName + ".txt";
		FileUtil fUtil = new FileUtil();
		File dir = fUtil.creatSDDir("logs");// 第一步,在磁卡上创建目录
		String path = dir.getAbsolutePath() + File.separator + logName;
		return path;
	}

	// 使用 年月日时分秒 作为日志的名称
	public static String getFileNameByDate() {
		// Second-resolution timestamp used for both upload file names and exception file names.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date();
		String fileName = format.format(date);
		return fileName;
	}

	/**
	 * 取得所有记录的json字符串对象
	 * 
	 * @return
	 * @throws JSONException
	 */
	public String getLogString() throws JSONException {
		// Builds the whole payload in memory through getLogsArray. Unlike getEachLog, its entries
		// use the raw modId and opId for operType and operId and carry no appId field.
		JSONObject obj = new JSONObject();
		obj.put("mobile", getDeviceObj());
		obj.put("logs", getLogsArray());
		return obj.toString();
	}

	/**
	 * 取得手机信息json对象
	 * 
	 * @return
	 */
	private JSONObject getDeviceObj() {
		// A JSONException is logged and the partly filled object is still returned, so the payload
		// always contains a "mobile" object.
		JSONObject mobileObj = new JSONObject();
		try {
			mobileObj.put("mobileId", AppConst.uuid);
			mobileObj.put("brand", DeviceInfo.getInstance().getDeviceBrand());
			mobileObj.put("deviceVersion",
					DeviceInfo.getInstance().getDeviceModel());
			mobileObj.put("os",
					"android" + DeviceInfo.getInstance().getOsVersion());
			mobileObj.put("resolution",
					DeviceInfo.getInstance().getScreenResolution());
		} catch (JSONException e) {
			e.printStackTrace();
			LogsUtil.addExceptionLog(e.getMessage(),
					LogsUtil.getStackTrace(e));
		}
		return mobileObj;
	}

	/**
	 * 取得所有记录的json数组
	 * 
	 * @return
	 * @throws JSONException
	 */
	private JSONArray getLogsArray() throws JSONException {
		// Reads the same rows as getLogs2File, but builds them as JSON objects directly and closes
		// the DAO in the finally block.
		JSONArray logsAry = new JSONArray();
		LogDao logDao = null;
		try {
			logDao = new LogDao();

			List<LogItem> logs = logDao
					.getLogListByServerUrl(AppConst.serverUrl);
			if (logs != null && logs.size() > 0) {
				for (int i = 0; i < logs.size(); i++) {
					JSONObject logObj = new JSONObject();
					LogItem log = logs.get(i);
					logObj.put("loginIp", DeviceInfo.getInstance().getIp());
					logObj.put("logType",
							log.getLogType() == 0 ? 1 : log.getLogType());
					logObj.put("start", log.getStartTime());
					logObj.put("duration", log.getDuration());
					logObj.put("caption", log.getOpResult());
					logObj.put("loginId", log.getUserId());
					logObj.put("operType", log.getModId());
					logObj.put("operId", log.getOpId());
					logObj.put("operName", log.getOpName());
					logObj.put("resourceId", log.getResourceId());
					logObj.put("resourceName", log.getResourceName());
					logObj.put("detail", log.getOpDetail());
					logsAry.put(logObj);
				}
			}
		} finally {
			if (logDao != null) {
				logDao.close();
			}
		}
		return logsAry;
	}

	/**
	 * The upload runs on a new thread so the network call stays off the Handler's thread; only the
	 * resulting message goes back through the Handler.
	 */
	private void sendToServer(final String path) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				// 发送后删除本地文件，发送成功则通知清空日志表
				String flag = uploadLogFile(path);
				// The file is deleted whether or not the upload succeeded. CLEAR_LOGTABLE is sent
				// only on success, so after a failure the next scheduled run builds a fresh file
				// from the table.
				File logFile = new File(path);
				if (logFile.exists()) {
					logFile.delete();
				}
				// The server reply must be exactly the text "success"; null or any other body
				// skips the message.
				if ("success".equals(flag)) {
					// Sent from this worker thread. The handler's own thread receives
					// CLEAR_LOGTABLE together with the server url whose logs were uploaded and their count.
					Message message = new Message();
					message.what = CLEAR_LOGTABLE;
					message.obj = url2Send;
					message.arg1 = count2Send;
					handler.sendMessage(message);
				}
			}
		}).start();

	}

	/**
	 * 发送文件到服务器，返回服务器响应内容
	 * 
	 * @param filePath
	 * @return
	 */
	public String uploadLogFile(String filePath)

	{
		// Returns the response body on HTTP 200. It returns null when the file is missing, no
		// connection is obtained, the upload fails, the status is not 200, or an exception occurs.
		String result = null;

		if (!FileUtil.fileExists(filePath)) {
			return result;

		} else {
			// The path is appended to AppConst.serverUrl with no separator, so the stored URL has
			// to end with "/".
			final String serverUrl = AppConst.serverUrl + "esmain/mobilelog.do"
					+ "?action=addLogs";
			try {

				HttpURLConnection conn = HttpDownloader.getHttpConn(serverUrl);
				if (conn != null) {
					boolean success = HttpDownloader
							.doUploadFile(conn, filePath);

					if (!success) {
						return null;
					}
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream is = conn.getInputStream();
						try {
							StringBuffer sb = new StringBuffer();
							int length;
							// Reads one byte at a time and casts each byte to a char, which is
							// enough to compare against the ASCII "success" in sendToServer.
							while ((length = is.read()) != (-1)) {
								sb.append((char) length);
							}
							result = sb.toString();
						} finally {
							is.close();
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				LogsUtil.addExceptionLog(e.getMessage(),
						LogsUtil.getStackTrace(e));
			}
		}
		return result;
	}

	/**
	 * 日志操作失败记录
	 */
	public static void addExceptionLog(String opResult, String opDetail) {
		// Uses the fixed ESEN_EXCEPTION id at level LEVERL_ERROR; a name for that id in log.json
		// replaces the fixed name.
		LogsUtil.addLogItemToMap(LogsUtil.ESEN_EXCEPTION, "\u6355\u83b7\u5f02\u5e38\u4fe1\u606f",
				opResult, opDetail, LEVERL_ERROR);
		// Stored immediately, without a duration, so the exception entry does not wait in LogMap.
		LogsUtil.addLogItemToTable(LogsUtil.ESEN_EXCEPTION, false);
	}

	/**
	 * 获取异常堆栈
	 * 
	 * @param t
	 * @return
	 */
	public static String getStackTrace(Throwable t) {
		// Prints the full stack trace of t into a StringWriter and returns the text; closing the
		// StringWriter can declare IOException, so that is caught here.
		String exceptionStr = null;
		StringWriter sw = null;
		PrintWriter pw = null;
		try {
			sw = new StringWriter();
			pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			exceptionStr = sw.toString();
		} finally {
			try {
				if (null != pw) {
					pw.close();
				}
				if (null != sw) {
					sw.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return exceptionStr;
	}

	/**
	 * 存到errorlogs目录下
	 * 
	 * @param exception
	 */
	public static void recordLogByFile(Exception exception) {
		// Writes a file named "exception" plus the yyyyMMddHHmmss timestamp plus ".log" into the
		// "errorlogs" directory, holding the stack trace from getStackTrace.
		String tmpName = LogsUtil.getFileNameByDate();
		String logName = "exception" + tmpName + ".log";
		FileUtil fUtil = new FileUtil();
		try {
			File dir = fUtil.creatSDDir("errorlogs");// 第一步,在磁卡上创建目录
			String path = dir.getAbsolutePath();
			File logFile = new File(path + File.separator + logName);
			String exceptionStr = LogsUtil.getStackTrace(exception);
			FileUtil.writeStrToFile(logFile.getAbsolutePath(), exceptionStr);
		} catch (Exception e) {
			// Failures here are only printed, not passed to addExceptionLog, so writing this file
			// never adds an entry to the log table.
			e.printStackTrace();
		}

	}

}
