/*
 * Records user operations as LogItem entries, stores them through LogDao, and periodically uploads
 * them to the current server, along with a weekly device and plugin report. A caller starts an
 * entry in the static LogMap with an addLogItemToMap overload keyed by operation id, may adjust it
 * with updateLogItemByOperId, then calls addLogItemToTable, which stamps user, server and version,
 * stores the entry and drops it from the map. For upload, sendLog writes the rows for the current
 * server url to a dated JSON file, and a background thread posts it; on a "success" reply it
 * deletes those rows and records the send time.
 */
package com.mellavex.esenface.log;

import android.content.Context;
import android.os.Handler;

import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.application.bean.AppEntity;
import com.mellavex.esenface.application.dao.AppDao;
import com.mellavex.esenface.application.util.AppUtil;
import com.mellavex.esenface.main.config.TimeConfigManager;
import com.mellavex.esenface.request.HttpRequest;
import com.mellavex.esenface.util.constants.ConfConst;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.FileUtil;
import com.mellavex.esenface.util.util.Util;
import com.esenutil.log.LogItem;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志工具类
 *
 */
public class LogUtil {
	/**操作成功*/
	public static final int LEVERL_INFO = 1;
	/**操作提示*/
	public static final int LEVERL_WARN = 2;
	/**操作异常*/
	public static final int LEVERL_ERROR = 3;
	/**崩溃异常*/
	public static final int LEVERL_FATAL = 4;
	
	/**app_id*/
	public static String ESENFACE = "MP";
	public static String ESENBI = "MB";
	public static String SearchApp = "";
	
	/**操作id*/
	public static String ES_START_FINISH = "MP000000VE";
	public static String ES_MAIN_IO = "MP000100VE";
	public static String ES_SM_IN_OUT = "MP010000VE";
	public static String ES_SM_ADD = "MP010100NE";
	public static String ES_SM_DEL = "MP010101DE";
	public static String ES_SM_UP = "MP010102ED";
	public static String ES_LOGIN_SERVER = "MP010200LG";
	public static String ES_LOGOUT_SERVER = "MP010201LO";
	public static String ES_BULLETIN_GROUP = "MP020000VE";
	public static String ES_BULLETIN_DETAIL = "MP020100VE";
	public static String ES_BBS_IN_OUT = "MP030000VE";
	public static String ES_BBS_DETAIL = "MP030100VE";
	public static String ES_BBS_REPLY = "MP030200ZZ";
	public static String ES_BBS_POST_IN_OUT = "MP030300ZZ";
	public static String ES_BBS_POST = "MP030301NE";
	public static String ES_MSG_IO = "MP040000VE";
	public static String ES_INTERLETTER_LIST_IN_OUT = "MP040100VE";
	public static String ES_INTERLETTER_DETAIL = "MP040200VE";
	public static String ES_INTERLETTER_SEND = "MP040201ZZ";
	public static String ES_CONTACT_IO = "MP050000VE";
	public static String ES_CONTACT_IO_ORG = "MP050100VE";
	public static String ES_CONTACT_SEARCH = "MP050200SE";
	public static String ES_CONTACT_INFO = "MP050300VE";	
	public static String ES_APPLICATION_IO = "MP060000VE";
	public static String ES_APPLICATION_DOWN = "MP060100DW";
	public static String ES_APPLICATION_OPEN = "MP060101ZZ";
	public static String ES_APPLICATION_UP = "MP060102ZZ";	
	public static String ES_APPLICATION_DETAIL = "MP060200VE";	
	public static String ES_PERSONALSETTING_IO = "MP110000VE";
	public static String ES_PERSONALSETTING_INFO = "MP110100VE";
	public static String ES_PERSONALSETTING_INFO_EDIT = "MP110101MD";	
	public static String ES_FEEDBACK_IO = "MP110200VE";
	public static String ES_FEEDBACK_POST = "MP110201ZZ";	
	public static String ES_ABOUTUS_IO = "MP110301VE";	
	public static String ES_GESTUREPWD_IO = "MP110400VE";	
	public static String ES_GESTUREPWD_OPEN = "MP110401EB";	
	public static String ES_GESTUREPWD_CLOSE = "MP110402DB";	
	public static String ES_GESTUREPWD_SET = "MP110403MD";
	public static String ES_GESTUREPWD_VERIFY = "MP110404ZZ";
	
	public static String ESENBI_IO = "MB000000VE";
	public static String ESENBI_PORTALLIST_IO = "MB010000VE";
	public static String ESENBI_PORTALLIST_REFRESH = "MB010100DW";
	public static String ESENBI_PORTALLIST_DOWN = "MB010200DW";	
	public static String ESENBI_PORTALLIST_UP = "MB010201DW";
	public static String ESENBI_PORTALLIST_DEL = "MB010203DE";	
	public static String ESENBI_REPORTLIST_IO = "MB020000VE";
	public static String ESENBI_REPORTLIST_DOWN = "MB020100DW";	
	public static String ESENBI_REPORT_IO = "MB030000VE";	
	public static String ESENBI_REPORT_CHANGE = "MB030001VE";	
	public static String ESENBI_REPORT_ORDER = "MB030100ZZ";		
	public static String ESENBI_REPORT_SHARE = "MB030101ZZ";	

	public static String SearchApp_IO = "020000";
	public static String SearchApp_SEARCH_VOICE = "020100";	
	public static String SearchApp_SEARCH_HAND = "020101";	
	
	
	/**记录错误信息，并存到数据库里的操作id*/
	public static String ESEN_EXCEPTION = "MP990000ZZ";
	
	/**每个操作id对应一个日志对象*/
	public static Map<String, LogItem> LogMap = new HashMap<String, LogItem>();
	
	/**mod_name*/
	public static Map<String,String> opNameMap = new HashMap<String,String>();
	
	/**
	 * Set by getLogs2File and read later by the upload thread started after it, with the number of
	 * rows written to the file.
	 */
	private String url2Send;
	private int count2Send;
	
	/*首次发送日志前的延迟时间*/
	public static final long LOG_DELAY_TIME = 100 * 1000L; 
	/**
	 * 每个小时发送一次日志到服务器
	 */
	public static final long EACH_LOG_SEND_TIME = 60 * 60 * 1000L; 
    public static final long APP_LOG_DELAY_MILLIS = 5 * 60 * 1000L;
	
	/**
	 * handler and context are used only by sendLog2BIServerOnClock; every other entry point is
	 * static or needs neither.
	 */
	private Handler handler;
	private Context context;
	
	public LogUtil(Handler handler,Context context){
		this.handler = handler;
		this.context = context;
	}
	

	/**
	 * Builds a new SimpleDateFormat on each call. This same text form is stored as entry start
	 * times and as last-send times, which Util.hoursBetween and Util.daysBetween later compare.
	 */
	public static String getStartTime(){
		//获取系统的日期   
        //结果类似于：2015-11-19 00:00:00
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = sdf.format(new java.util.Date());        
        return time;
	}
	
	
	/**
	 * Copies every key of the bundled asset www2/log.json into opNameMap, reading each value as a
	 * string; calling it again overwrites values for keys already present. Until it runs, the int
	 * addLogItemToMap overload falls back to the caller's name, and the boolean overload with
	 * false stores null. A read or parse failure keeps any keys added before it and is logged
	 * through addExceptionLog.
	 */
	public static void getLogNameJson(){
		try {
			InputStream is = EsenApplication.getContext().getAssets().open("www2/log.json");
			//将流装成字符
			String logJson = FileUtil.inputStream2String(is);
			try {
				JSONObject logObj = new JSONObject(logJson);
				Iterator<String> it = logObj.keys();
				while(it.hasNext()){
					String key = it.next();
					String value = logObj.getString(key);
					opNameMap.put(key, value);
				}
				
			} finally {
				// Closing in the inner finally releases the asset stream even when JSON parsing
				// throws.
				is.close();
			}
		} catch (Exception e) {		
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}
	}
	
	
	
	/**
	 * 用于设置app启动时间 同时将一些默认用的常用值设置
	 * @param operationid
	 * @param opName
	 * @param startTime
	 * @param start
	 * @param userId
	 * @param url
	 */
	public static void addLogItemToMapWithTime(String operationid,String opName,String startTime,long start,String userId,String url){
		// Only the first call per id takes effect while the entry is pending, so the original
		// start time is kept. The addLogItemToMap overloads instead always replace the entry.
		if(!LogMap.containsKey(operationid)){
			LogItem logItem = new LogItem();
			logItem.setStartTime(startTime);
			logItem.setStart(start);
			logItem.setOpName(opName);
			logItem.setUserId(userId);
			logItem.setUrl(url);
			logItem.setVersion(Constants.serverVersion);
			LogMap.put(operationid, logItem);
		}
	}
	
	/**
	 * The short overloads chain down with null result and detail.
	 */
	public static void addLogItemToMap(String operationid,String opName){
		addLogItemToMap(operationid,opName,null);
	}
	
	public static void addLogItemToMap(String operationid,String opName,String opResult){
		addLogItemToMap(operationid,opName,opResult,null);
	}
	
	public static void addLogItemToMap(String operationid,String opName,String opResult,String opDeatil){
		// The literal 1 makes Java choose the int overload (logType equal to LEVERL_INFO) rather
		// than the boolean one, so a log.json name wins when present.
		addLogItemToMap(operationid,opName,opResult,opDeatil,1);
	}	
	/**
	 * 
	 * @param operationid
	 * @param opName
	 * @param opResult
	 * @param opDeatil
	 * @param isUseOpName  是否使用传入的opName，否则使用json文件的opName
	 */
	public static void addLogItemToMap(String operationid,String opName,String opResult,String opDeatil,boolean isUseOpName){
		// Always builds a fresh entry and replaces any pending one for the same id, which resets
		// its start time to now. logType is not set here, and getEachLog sends a value of 0 as 1.
		LogItem logItem = new LogItem();
		logItem.setStartTime(getStartTime());
		logItem.setStart(System.currentTimeMillis());
		if (isUseOpName){//是否使用原先自己传进来的参数
			logItem.setOpName(opName);
		}else {
			// With isUseOpName false the name comes only from opNameMap, so opName is ignored and
			// ids absent from log.json get null.
			logItem.setOpName(opNameMap.get(operationid));
		}
		logItem.setOpResult(opResult);
		logItem.setOpDetail(opDeatil);
		LogMap.put(operationid, logItem);
	}
	
	public static void addLogItemToMap(String operationid,String opName,String opResult,String opDeatil,int logType){
		LogItem logItem = new LogItem();
		logItem.setStartTime(getStartTime());
		logItem.setStart(System.currentTimeMillis());
		// The log.json name has priority. opName is used only when the id is missing from
		// opNameMap or maps to an empty value.
		String jsonOpName = opNameMap.get(operationid);
		if (Util.isNullOrEmpty(jsonOpName)){//如果json里面没有opName，就使用opName
			logItem.setOpName(opName);
		}else {
			logItem.setOpName(jsonOpName);
		}
		logItem.setOpResult(opResult);
		logItem.setOpDetail(opDeatil);
		logItem.setLogType(logType);
		LogMap.put(operationid, logItem);
	}
	
	/**
	 * 记录错误信息，并存到数据库里
	 * @param opResult
	 * @param opDeatil
	 */
	public static void addExceptionLog(String opResult,String opDeatil){
		// Uses the fixed ESEN_EXCEPTION id with logType 3 (LEVERL_ERROR) and stores it at once
		// without a duration. Each call therefore replaces and flushes the single pending
		// exception entry.
		addLogItemToMap(ESEN_EXCEPTION,"捕获异常信息",opResult,opDeatil,3);
		addLogItemToTable(ESEN_EXCEPTION,false);
	}
	
	/**
	 * 把日志存储到数据库中
	 * @param operationid
	 */
	public static void addLogItemToTable(String operationid){
		addLogItemToTable(operationid,true);
	}
	/**
	 * 
	 * @param operationid 日志唯一标志
	 * @param hasDuration 是否需要计算时间间隔
	 */
	public static void addLogItemToTable(String operationid,boolean hasDuration){
		// Ids with no pending entry are ignored, so a second call for the same operation stores
		// nothing.
		LogItem logItem = LogMap.get(operationid);
		if (logItem != null){
			// An empty user id or server url falls back to the ConfConst values, so rows stored
			// before login still carry both fields.
			logItem.setUserId(Util.isNullOrEmpty(Constants.userId)?ConfConst.YS_USERID:Constants.userId);
			logItem.setUrl(Util.isNullOrEmpty(Constants.serverUrl)?ConfConst.YS_URL:Constants.serverUrl);
			logItem.setVersion(Constants.serverVersion);
			//存入数据库
			LogDao logDao = new LogDao();
			logDao.addLog(operationid,hasDuration);
			// addLog receives only the id and the duration flag, and the entry leaves LogMap only
			// after that call.
			LogMap.remove(operationid);
		}
	}
	
	/**
	 * Builds the "mobile" object that closes each upload file. A JSONException keeps the fields
	 * put so far and is logged.
	 */
	private JSONObject getDeviceObj(){
		JSONObject mobileObj = new JSONObject();
		try {
			mobileObj.put("mobileId", DeviceInfo.getInstance().getUuid());
			mobileObj.put("brand", DeviceInfo.getInstance().getDeviceBrand());
			mobileObj.put("deviceVersion", DeviceInfo.getInstance().getDeviceModel());
			mobileObj.put("os", "android" + DeviceInfo.getInstance().getOsVersion());
			mobileObj.put("resolution", DeviceInfo.getInstance().getScreenResolution());
		} catch (JSONException e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}
		return mobileObj;
	}
	
	/**
	 * Uploads off the caller's thread. url2Send and count2Send are read when the thread runs, so
	 * they reflect the latest getLogs2File call.
	 */
	private void sendToServer(final String filePath){
		Thread thread = new Thread(new Runnable() {		
			@Override
			public void run() {
				// uploadLogFile returns null on any failure, so only a body of exactly "success"
				// leads to deletion.
				String flag = uploadLogFile(filePath);
				if ("success".equals(flag)){
					//请求的值成功,则把remote_server=url2Send且已写入文件的数据删除
					LogDao logDao = new LogDao();
					// Passes the url and row count captured when the file was written, not the
					// current Constants.serverUrl.
					logDao.deleteByUrl(url2Send, count2Send);
					TimeConfigManager.updateLogLastTime("log", getStartTime());
				}	
				//把文件删除
				File logFile = new File(filePath);
				if (logFile.exists()){
					logFile.delete();
				}
			}			
		});
		thread.start();
	}
	
	/**
	 * Posts the file to the current server's mobilelog.do with action addLogs and returns the
	 * response body. It returns null when the file is missing, no connection is obtained,
	 * doUploadFile reports failure, the status is not 200, or an exception occurs.
	 */
	public String uploadLogFile(String path){
		String returnData = null;	
		if(!FileUtil.fileExists(path)){
			return returnData;
		}
		//上传服务器的地址
		String serverurl = Constants.serverUrl + "esmain/mobilelog.do" + "?action=addLogs";
		try{
			HttpURLConnection conn = HttpRequest.getHttpConn(serverurl);	
			if(conn != null){
				boolean ret = HttpRequest.doUploadFile(conn, path);
				if (ret){
					int status = conn.getResponseCode();
					if(status==HttpURLConnection.HTTP_OK){
						InputStream is = conn.getInputStream();			
						try{
							StringBuffer sb = new StringBuffer();
							int length;
							// Each byte is cast straight to a char, so the body is decoded byte
							// for byte; this suits a plain ASCII reply such as "success".
							while((length = is.read())!=-1){
								sb.append((char) length);					
							}
							returnData = sb.toString();
						}finally{
							is.close();
						}			
					} 
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}	
		return returnData;
	}
	
	/**
	 * The returned Runnable uploads only when the last recorded send is at least one whole hour
	 * old and Constants.isNetConnect is true. With no recorded time, a fixed past default is used
	 * so that the first run qualifies.
	 */
	public Runnable getUploadLogFileRunnable(){
    	Runnable runnable = new Runnable() {  			
			@Override
			public void run() {
				String lastGetTime = TimeConfigManager.getLogLastTime("log");		
				//获取系统的日期   
				//结果类似于：2015-11-19 00:00:00
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        String nowTime = sdf.format(new java.util.Date());			 
		        if (Util.isNullOrEmpty(lastGetTime)){
		        	//第一次取数据，赋默认值
		        	lastGetTime = "2015-12-11 00:00:00";
		        }		       
		        try {
		        	if (!Util.isNullOrEmpty(lastGetTime)){
		        		int hours = Util.hoursBetween(lastGetTime, nowTime);
			        	if (hours>0 && Constants.isNetConnect){
			        		sendLog();			        		
			        	}
		        	}    	 
	        	} catch (Exception e) {		
					e.printStackTrace();
					LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
				}
			}
		};
		return runnable;
    }
	
	/**
	 * 发送日志
	 */
	public void sendLog(){
		try {
			//发送日志
			String fn = getLogFilePath();
			boolean ret = getLogs2File(fn);
			if (ret){
				sendToServer(fn);
			}
		} catch (Exception e) {		
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}
	}
	
	/**
	 * Writes all rows stored for Constants.serverUrl to filePath as {"logs":[...],"mobile":{...}},
	 * appending one chunk of up to ten rows at a time. For example, 23 rows give remainder 3, so
	 * writeCount is 3 and the last chunk holds 3 rows. 20 rows give writeCount 2 with a full last
	 * chunk. Returns false when there are no rows or a write throws.
	 */
	private boolean getLogs2File(String filePath) {
		boolean returnValue = false;
		LogDao logDao = new LogDao();
		url2Send = Constants.serverUrl;
		List<LogItem> logs = logDao.getLogListByServerUrl(Constants.serverUrl);
		int logTotalCount = 0;
		logTotalCount = logs.size();
		// Captured together with url2Send before writing, so the upload thread deletes by the url
		// and count this call read.
		count2Send = logTotalCount;
		if (logs == null || logs.size() == 0){
			return returnValue;
		}else {
			//每次写入文件的日志条数
			int eachWriteSize = 10;
			int remainder = logTotalCount % eachWriteSize;
			int lastWriteSize = 0;
			int writeCount = 0;
			if (remainder != 0){
				writeCount = logTotalCount/eachWriteSize + 1;
				lastWriteSize = Math.min(eachWriteSize, remainder);
			}
			else{
				writeCount = logTotalCount/eachWriteSize;
				lastWriteSize = eachWriteSize;
			}
			try {
				String logStr = "{\"logs\":[";
				for (int i = 0;i < writeCount;i ++){
					int writeSize = eachWriteSize;
					if (i == (writeCount - 1)){/*最后一行*/
						writeSize = lastWriteSize;
					}
					for (int j = 0; j < writeSize; j++){
						LogItem log = logs.get(i*eachWriteSize+j);
						String ecahLogStr = getEachLog(log);
						// Null items yield null and are skipped, so the file can hold fewer
						// entries than count2Send.
						if (!Util.isNullOrEmpty(ecahLogStr)){
							logStr += ecahLogStr + ",";
						}
					}
					if ( i == (writeCount - 1)){/*最后一行*/
						// Only the last chunk drops its trailing comma and closes the array.
						// Earlier chunks end with a comma and continue in the next append, so the
						// appended pieces form one JSON document.
						logStr = logStr.substring(0, logStr.length()-1);
						logStr += "],\"mobile\":" + getDeviceObj().toString() + "}";
					}
					FileUtil.writeStrToFile(filePath, logStr, true);
					// Cleared after each append so every chunk is written once, and only the first
					// chunk carries the opening text.
					logStr = "";
				}
				returnValue = true;
			} catch (Exception e) {		
				e.printStackTrace();
				returnValue = false;
			}
		}
		return returnValue;
	}
	
	/**
	 * The file name is FileUtil.getFileNameByDate plus ".txt", inside the "logs" directory that
	 * creatSDDir returns.
	 */
	private String getLogFilePath() {		
		String tmpName = FileUtil.getFileNameByDate();
		String logName = tmpName + ".txt";
		FileUtil fileUtil = new FileUtil();
		File dir = fileUtil.creatSDDir("logs");
		String path = dir.getAbsolutePath() + File.separator + logName;
		return path;
	}
	
	/**
	 * 把一条日志的所有内容转换成JSON字符串
	 * @param log 每1行日志
	 * @return
	 * @throws Exception 
	 */
	public String getEachLog(LogItem log) throws Exception{
		if (log == null){
			return null;
		}
		
		String appId = log.getAppId();
		String modId = log.getModId();
		JSONObject logObj = new JSONObject();
		logObj.put("loginIp", DeviceInfo.getInstance().getIp());
		logObj.put("logType", log.getLogType()==0 ? 1 : log.getLogType());
		logObj.put("start", log.getStartTime());
		logObj.put("duration", log.getDuration());
		logObj.put("caption", log.getOpResult());
		logObj.put("loginId", log.getUserId());
		logObj.put("appId", appId);
		logObj.put("operType", appId+modId.substring(0, 2)+"000000");
		logObj.put("operId", appId+modId+log.getOpId()); 
		logObj.put("operName", log.getOpName());
		logObj.put("resourceId", log.getResourceId());
		logObj.put("resourceName", log.getResourceName());
		logObj.put("detail", log.getOpDetail());
		
		return logObj.toString();
	}
	
	/**
	 * 根据opid设置opResult、opDetail和logType属性
	 * @param opId
	 * @param opResult
	 * @param opDetail
	 * @param logType
	 */
	public static void updateLogItemByOperId(String opId, String opResult, String opDetail, int logType){
		// The updateLogItemByOperId overloads change only a pending entry. Before an add call, or
		// after addLogItemToTable has run, they do nothing.
		LogItem logItem = LogMap.get(opId);
		if (logItem != null){
			logItem.setOpResult(opResult);
			logItem.setOpDetail(opDetail);
			logItem.setLogType(logType);
		}
	}
	/**
	 * 根据opid设置opResult和logType属性
	 * @param opId
	 * @param opResult
	 * @param logType
	 */
	public static void updateLogItemByOperId(String opId, String opResult, int logType){
		LogItem logItem = LogMap.get(opId);
		if (logItem != null){
			logItem.setOpResult(opResult);
			logItem.setLogType(logType);
		}
	}	
	
	/**
	 * 根据opid设置opResult和opDetail属性
	 * @param opId
	 * @param opResult
	 * @param opDetail
	 */
	public static void updateLogItemByOperId(String opId, String opResult, String opDetail){
		LogItem logItem = LogMap.get(opId);
		if (logItem != null){
			logItem.setOpResult(opResult);
			logItem.setOpDetail(opDetail);
		}
	}
	
	/**
	 * 根据opid设置opResult属性
	 * @param opId
	 * @param opResult
	 */
	public static void updateLogItemByOperId(String opId, String opResult){
		LogItem logItem = LogMap.get(opId);
		if (logItem != null){
			logItem.setOpResult(opResult);
		}
	}
	
	/**
	 * 根据opid设置资源id和资源名称，名称超过100个字符时截断
	 * @param containResource 是否包含资料
	 * @param opId
	 * @param resourceId
	 * @param resourceName
	 */
	public static void updateLogItemByOperId(boolean containResource,String opId,String resourceId,String resourceName){
		LogItem logItem = LogMap.get(opId);
		if (logItem != null){
			logItem.setResourceId(resourceId);
			// Names longer than 100 characters are cut with substring(0, 99). Shorter, null or
			// empty names are stored as given.
			logItem.setResourceName(((!Util.isNullOrEmpty(resourceName) && (resourceName.length() > 100))?resourceName.substring(0, 99):resourceName));
		}
	}
	
    /**
     * The returned Runnable sends the device report only when more than 6 whole days have passed
     * since the last successful report and the network flag is set. The device argument is copied
     * into every plugin entry.
     */
    public Runnable getSendAppLogRunnable(final String device) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // 上次发送日志的时间
                String lastGetTime = TimeConfigManager.getAppLogLastTime("applog");
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                String nowTime = sdf.format(new java.util.Date());
                if (Util.isNullOrEmpty(lastGetTime)) {
                    // 第一次取数据，赋默认值
                    lastGetTime = "2015-11-30 00:00:00";
                }

                try {
                    if (!Util.isNullOrEmpty(lastGetTime)) {
                        int days = Util.daysBetween(lastGetTime, nowTime);
                        if (days > 6 && Constants.isNetConnect) {
                            JSONObject mobileObj = getDeviceLogInfo(device);
                            sendDeviceInfo(mobileObj.toString());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
                }
            }
        };
        return runnable;
    }

    /**
     * 发送设备信息到服务器 
     */
    protected void sendDeviceInfo(final String deviceInfo) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String returnData = doSendDeviceInfo(deviceInfo);
                // The send time is saved only for a reply of exactly "success", so a failed send
                // is tried again the next time the runnable qualifies.
                if (!Util.isNullOrEmpty(returnData) && returnData.equals("success")) {
                    //保存发送日志的时间
                    TimeConfigManager.updateAppLogLastTime("applog",getStartTime());
                }
            }
        });
        thread.start();
    }

    /**
     * Sends act=senddeviceinfo with the JSON text as the deviceinfo parameter to a fixed address,
     * independent of Constants.serverUrl.
     */
    protected String doSendDeviceInfo(String deviceInfo) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("act", "senddeviceinfo"));
        params.add(new BasicNameValuePair("deviceinfo", deviceInfo));
        return Util.getStringFromURL("http://home.vendor.example/app/mobproduct.do", params);
    }

    /**
     * 手机现在的各种信息，例如手机型号、品牌、分辨率等
     */
    protected JSONObject getDeviceLogInfo(String device) {
        JSONObject deviceObj = new JSONObject();
        try {
            deviceObj.put("uuid",DeviceInfo.getInstance().getUuid());
            deviceObj.put("brand", DeviceInfo.getInstance().getDeviceBrand());//品牌
            deviceObj.put("devicemodel",DeviceInfo.getInstance().getDeviceModel());//型号
            deviceObj.put("os", "android");//操作系统
            deviceObj.put("osversion", DeviceInfo.getInstance().getOsVersion());//操作系统的版本
            deviceObj.put("resolution",DeviceInfo.getInstance().getScreenResolution());//屏幕分辨率
            deviceObj.put("appversion", Util.getFullAppVersion());//app的版本号
            deviceObj.put("childappinfo", getChildApps(device));
            deviceObj.put("serverversion", Util.isNullOrEmpty(Constants.serverVersion)?"":Constants.serverVersion);
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
        }
        return deviceObj;
    }

    /**
     * Lists only apps from AppDao for which AppUtil.getPluginVersion returns a non-empty version.
     * It returns an empty array when none qualify or the list is null.
     */
    private JSONArray getChildApps(String device) throws JSONException {
        JSONArray array = new JSONArray();
        AppDao adao = new AppDao();
        List<Object> appList = adao.getAppList();
        if (appList != null && appList.size() > 0) {
            for (int i = 0; i < appList.size(); i++) {
                // getAppList returns List<Object>, so each element is cast, and any non-AppEntity
                // element throws.
                AppEntity app = (AppEntity) appList.get(i);
                String packageName = app.getPackageName();
                String version = AppUtil.getPluginVersion(packageName);
                if (!Util.isNullOrEmpty(version)) {
                    JSONObject appObj = new JSONObject();
                    appObj.put("pid", "esen");
                    appObj.put("name", app.getName());
                    appObj.put("version", version);
                    appObj.put("packagename", packageName);
                    appObj.put("device",device);
                    array.put(appObj);
                }
            }
            return array;
        }
        return array;
    }

    /**
     * The first run comes LOG_DELAY_TIME after the call, then it repeats every EACH_LOG_SEND_TIME,
     * because the runnable reposts itself after the try block even when sending failed. Calling
     * this again starts a second, independent cycle on the same handler.
     */
    public void sendLog2BIServerOnClock() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sending is skipped while the app is in the background, but the next run is
                    // still scheduled.
                    boolean isRunningBackground = Util.isRunningBackground(context);
                    //如果app运行在后台则不发送记录信息到bi服务
                    if (!isRunningBackground) {
                        //发送日志
                        sendLog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
                }
                handler.postDelayed(this, EACH_LOG_SEND_TIME);
            }
        }, LOG_DELAY_TIME);
    }
    
    /**
     * 将异常信息存在本地日志文件中
     * @param exception Exception
     */
	public static void recordLogByFile(Exception exception) {
		// Writes the stack trace to a file named "exception" plus the date-based name and ".log"
		// inside "errorlogs". Failures here are only printed, not passed to addExceptionLog.
		String tmpName = FileUtil.getFileNameByDate();
		String logName = "exception" + tmpName + ".log";
		
		String path;
		FileUtil fileUtil = new FileUtil();
		
		try {
			File dir = fileUtil.creatSDDir("errorlogs");
			path = dir.getAbsolutePath();			
			File logFile = new File(path + File.separator + logName);
			String exceptionStr = Util.getStackTrace(exception);					
			FileUtil.writeStrToFile(logFile.getAbsolutePath(), exceptionStr);				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
