/*
 * Fetches internal messages from the server, stores them in local tables and builds the rows of
 * the message list. initData creates the group, message and attachment tables and then starts a
 * Handler loop that keeps starting UpdateMsgService. getInterLetterFromServer fetches on a worker
 * thread using the stored "interletter" time, and JSONArrayToDb writes messages, groups and
 * attachments through InterMessageDao. After a non-empty batch the handler gets
 * UPDATE_UI_LISTVIEW, so the list can be rebuilt with getDataForListView. Polling and fetching
 * need the context and handler set by a constructor that takes them.
 */
package com.mellavex.esenface.interletter.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.mellavex.esenface.interletter.dao.InterMessageDao;
import com.mellavex.esenface.interletter.dto.InterMessage;
import com.mellavex.esenface.interletter.dto.InterMessageAttachment;
import com.mellavex.esenface.interletter.dto.InterMessageGroup;
import com.mellavex.esenface.interletter.service.UpdateMsgService;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.main.config.TimeConfigManager;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从服务器获取内部短信和消息，使用getInterLetterFromServer
 * 对数据进行处理，调用getDataForListView，将内部短信和消息显示在消息列表上
 * 其他方法为getInterLetterFromServer使用的辅助方法
 * */
public class InterLetterListHelper {
	/**
	 * Used to start the service, read the current activity name and open preferences; it stays
	 * null after the no-argument constructor.
	 */
	private Context context;
	/**
	 * 消息列表上次刷新时间
	 * */
	public final String MSG_LIST_LASTTIME = "msg_list_lasttime";
	/**
	 * Runs the polling Runnable and receives UPDATE_UI_LISTVIEW after a non-empty fetch.
	 */
	private Handler handler;
	/**
	 * Built once per getMsgFromServerOnClock call and reused by every run of the polling loop.
	 */
	private Intent requestIntent;
	   
	/**
	 * Sets the same fields as the two-argument constructor.
	 */
	public InterLetterListHelper(Context context, Handler handler, List<Object> msgListItems){
		this.context = context;
		this.handler = handler;
	}
	
	
	/**
	 * 构造InterLetterListHelper实例
	 * @param context context
	 * @param handler UI线程的handler,用于更新UI操作
	 * */
	public InterLetterListHelper(Context context, Handler handler){
		this.context = context;
		this.handler = handler;
	}

	/**
	 * Leaves context and handler null, so only code that needs neither fits this instance, such as
	 * JSONArrayToDb, getInterLetterList and the static methods.
	 */
	public InterLetterListHelper(){
		
	}
	
	
	/**
	 * The tables are created before polling starts, so inserts made by later fetches find them.
	 * Each call posts a new Runnable, so calling it twice starts a second polling loop.
	 */
	public void initData(){
	   	InterMessageDao msgDao = new InterMessageDao();
	   	msgDao.createTable(msgDao.CREATE_TAB_MESSAGE_GROUP);
	   	msgDao.createTable(msgDao.CREATE_TAB_MESSAGE);
	   	msgDao.createTable(msgDao.CREATE_TAB_MESSAGE_ATTACHMENT);
	   	getMsgFromServerOnClock();
	}
	
	private void getMsgFromServerOnClock() {
		
		requestIntent = new Intent(context, UpdateMsgService.class);
		requestIntent.setAction("com.mellavex.esenface.interletter.UPDATE_MSG_SERVICE");
		// The first run waits DELAY_TIME (5000 ms). Each run starts UpdateMsgService and then
		// posts itself again. An exception ends the loop, because the catch block posts nothing.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try{
					//执行代码
					context.startService(requestIntent);
					// The next run comes after SHORT_TIME_REQUEST (8000 ms) while one of the six
					// message screens, phone or pad, is in front, and after LONG_TIME_REQUEST
					// (30000 ms) otherwise.
					String className = Util.getCurrentActivityName(context).toString();
					if(MsgConst.MSG_LIST_CLASS_NAME.equals(className) 
							|| MsgConst.MSG_TO_ONE_CLASS_NAME.equals(className) 
							|| MsgConst.MSG_TO_SOME_CLASS_NAME.equals(className) 
							|| MsgConst.MSG_LIST_CLASS_NAME_PAD.equals(className)
							|| MsgConst.MSG_TO_ONE_CLASS_NAME_PAD.equals(className)
							|| MsgConst.MSG_TO_SOME_CLASS_NAME_PAD.equals(className)){
						handler.postDelayed(this, MsgConst.SHORT_TIME_REQUEST);
					}else{
						handler.postDelayed(this, MsgConst.LONG_TIME_REQUEST);
					}
				}catch(Exception e){
					e.printStackTrace();
					LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
				}
			}
		}, MsgConst.DELAY_TIME);
	}
	
	/**
	 * 获取数据库最新的内部短信和消息，将最新的数据（每个人或每个消息组显示最后的一条）组装成list, list为参数msgListItems
	 * @param msgListItems 用于存折内部短信和消息组装后的List
	 * */
	public static void getDataForListView(List<Object> msgListItems){
		// The list is cleared first, so the result replaces earlier rows: one latest message per
		// sender id, followed by one latest message per non-empty group id.
		msgListItems.clear();
		InterMessageDao msgDao = new InterMessageDao();
		
		// Unlike the group id list, this list is not null-checked, so getSenderIdList must return
		// a list.
		List<String> senderIdList = msgDao.getSenderIdList();
		int i;
		for(i=0; i < senderIdList.size();i++){
			String senderId = senderIdList.get(i); 
			InterMessage msg = msgDao.getLastestInterMsg(senderId);
			if(msg != null){
				msgListItems.add(msg);
			}
		}
		
		List<String> groupIdList = msgDao.getGroupIdList();
		if(groupIdList != null){
			for(i=0;i<groupIdList.size();i++){
				String gid = groupIdList.get(i);
				if(!Util.isNullOrEmpty(gid)){
					InterMessage msg = msgDao.getLastestInterMsgByGroup(gid);
					if(msg != null){
						msgListItems.add(msg);
					}
				}
			}
		}
	}
	
	/**
	 * Writes to the "login" preferences file; commit writes synchronously on the calling thread.
	 */
	protected void setDataToSP(String spKey, String spValue){
		SharedPreferences sharedPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(spKey, spValue);
        editor.commit();
	}
	
	/**
	 * Each non-empty element is a JSON string for one message. Missing optString fields become
	 * empty strings and a missing msgType becomes 0. Attachments are read with getString and
	 * getInt, so an attachment lacking a key throws JSONException and stops the rest of the array.
	 */
	public void JSONArrayToDb(org.json.JSONArray jsonArray ) throws JSONException{
		InterMessageDao msgDao = new InterMessageDao();
		for (int i = 0; i < jsonArray.length(); i++) {
			String obj = jsonArray.getString(i);
			if(!"".equals(obj)){
				JSONObject msgObj = new JSONObject(obj);
				String sendDate = msgObj.optString("sendDate");
				String senderId = msgObj.optString("senderId");
				String senderName = msgObj.optString("senderName");
				String messageId = msgObj.optString("messageId");
				String groupId = msgObj.optString("groupId");
				int msgType = msgObj.optInt("msgType");
				String content = msgObj.optString("content");
				// content keeps the HTML cut by getContentDelOthers for image extraction.
				// realContent, with img and p tags removed, is what gets stored as the message
				// text.
				content = getContentDelOthers(content);
				String realContent = getContentDelImg(content);
				String receiver = msgObj.optString("receiver");
				org.json.JSONArray attachments = msgObj.optJSONArray("attachments");
				InterMessage msg =  new InterMessage(messageId,senderId,senderName,receiver,realContent,sendDate);
				msg.setGroupId(msgObj.optString("groupId"));
				msg.setReceiverId(msgObj.optString("receiverId"));
				// The group record is written before the message. Its errors are only logged, so a
				// bad messageGroup does not stop the message insert.
				handleMsgGroup(msgObj);
				
				
				// Type 1 equals MsgConst.SENT and is stored as read (IS_READ = 0). Any other type
				// is treated as received and stored unread (IS_NOT_READ = 1). It also sets the
				// global new-message flag, for one-to-one when groupId is empty and for groups
				// otherwise.
				if(msgType == 1){
					getImagesInfoAndToDb(content, messageId , 1);
					msg.setMsgType(1);
					msg.setIsRead(0);
				}else{
					if(Util.isNullOrEmpty(groupId)){
						Constants.hasNewMsgOne = true;
					}else{
						Constants.hasNewMsgSome = true;
					}
					getImagesInfoAndToDb(content, messageId , 0);
					msg.setMsgType(0);
					msg.setIsRead(1);
				}
				// The message row is inserted before its attachment rows. Listed attachments are
				// stored as COMMON_FILE with the attachType taken from the JSON.
				msgDao.insert(msg);
				
				if(attachments != null){
					for(int j=0; j < attachments.length();j++){
						JSONObject attachObj = attachments.getJSONObject(j);
						String msgId = attachObj.getString("thirdId");
						String attachmentId = attachObj.getString("attachmentId");
						String fileName = attachObj.getString("fileName");
						String fileSize = attachObj.getString("fileSize");
						int attachType = attachObj.getInt("attachType");
						
						InterMessageAttachment msgAttach = new InterMessageAttachment(attachmentId,
								msgId,fileName,fileSize,MsgConst.COMMON_FILE,attachType,0);
						msgDao.insertAttchment(msgAttach);
					}
				}
			}
		}
	}
	
	private void handleMsgGroup(JSONObject msgObj) {
		try {
			JSONObject msgGroupJSONObject = msgObj.optJSONObject("messageGroup");
			if(msgGroupJSONObject != null){
				InterMessageDao msgDao = new InterMessageDao();
				
				String groupId = msgGroupJSONObject.optString("groupId");
				String groupName = msgGroupJSONObject.optString("groupName");
				String contactIds = msgGroupJSONObject.optString("contactIds");
				String contactNames = msgGroupJSONObject.optString("contactNames");
				InterMessageGroup group = new InterMessageGroup(groupId,groupName,contactIds,contactNames);
				msgDao.insertMessageGroup(group);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
		}
	}


	/**
	 * Keeps the text from the first "<p>" up to the first "<div" after it, or to the end if
	 * there is none. For example,
	 * "x<p>hi</p><div>y</div>" becomes "<p>hi</p>". Content without both markers is returned
	 * unchanged.
	 */
	private String getContentDelOthers(String content) {
		if(content.contains("<p>") && content.contains("<div")){
			int start = content.indexOf("<p>");
			int end = content.indexOf("<div", start);
			if(end < 0){
				end = content.length();
			}
			content = content.substring(start, end);
		}
		return content;
	}


	/**
	 * Each string from Util.getImgStr is split on "=". The third piece up to its first "&" becomes
	 * the attachment id, and the last piece becomes the file name. For "a?x=1&id=P7&name=f.jpg"
	 * the pieces are "a?x", "1&id", "P7&name" and "f.jpg", giving id P7 and name f.jpg. Each
	 * result is stored as a PIC_FILE attachment of messageId with the given msgType.
	 */
	private void getImagesInfoAndToDb(String content,String messageId,int msgType) {
		InterMessageDao msgDao = new InterMessageDao();
		List<String> urlList = new ArrayList<String>();
		urlList = Util.getImgStr(content);
		if(urlList.size() != 0){
			for(int i= 0; i < urlList.size(); i++){
				String[] s  =  urlList.get(i).split("=");  
				String picId = s[2].substring(0, s[2].indexOf("&"));
				String fileName = s[s.length - 1]; 
				InterMessageAttachment msgAttach = new InterMessageAttachment(picId,
						messageId,fileName,"",MsgConst.PIC_FILE,msgType,0);
				msgDao.insertAttchment(msgAttach);
			}
		}
	}

	
	/**
	 * Image tags are removed starting from the last one, each from "<img" to the next ">" or to
	 * the end of the text; then every <p> and </p> is dropped. For "<p>hi<img src=a></p>" the
	 * result is "hi".
	 */
	private String getContentDelImg(String content) {
		while(content.contains("<img")){
			int s = content.lastIndexOf("<img") ;
			int e = content.indexOf(">", s);
			if(e < 0){
				e = content.length() - 1;
			}
			String imgStr = content.substring(s, e+1);
			content = content.replace(imgStr, "");
		}
		while(content.contains("<p>")){
			content = content.replace("<p>", "");
		}
		while(content.contains("</p>")){
			content = content.replace("</p>", "");
		}
		
		return content;
	}

	/**
	 * 将消息按照日期进行降序排列
	 * @param List<InterMessage> List消息列表
	 * */
	public static void compareDateDesc(List list){
		// Puts later send dates first. The result is 1 when m1 is earlier, 0 when the dates are
		// equal, and -1 when m1 is later or when either date fails to parse.
		Collections.sort(list, new Comparator<InterMessage>() {
			public int compare(InterMessage m1, InterMessage m2) {
				int i = -1;
				//date1在date2之后，返回-1
				Date date1;
				Date date2;				
				try {
					date1 = stringToDate(m1.getSendDate());
					date2 = stringToDate(m2.getSendDate());
					if (date1.before(date2))
					 i = 1;
					else if (date1.equals(date2))
					 i = 0;
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
				}
				return i;
			}
		});
	}
	
	/**
	 * String类型转化为Date类型
	 * @param String date
	 * @return date Date类型的日期
	 * */
	public static Date stringToDate(String date) throws ParseException{
		Date reDate;
		// A new SimpleDateFormat is made on each call. Input whose start does not match the
		// pattern throws ParseException.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		reDate = sdf.parse(date);
		
		return reDate;
	}

	
	/**
	 * 从服务器获取内部信息数据，将内部信息显示在InterLetterActivity上并存如内部信息：InterMessage表
	 * */
	
	public void getInterLetterFromServer(){
		// Runs on a new thread because the request blocks; only the handler message goes back to
		// the UI.
		new Thread(new Runnable() {
			public void run() {
				String returnData = getInterLetterList();
				try {
					if(!Util.isNullOrEmpty(returnData)){
						JSONObject jsonObject = new JSONObject(returnData);
						// The server's lastgettime is saved only after JSONArrayToDb succeeds. A
						// failed parse or insert keeps the old time, so the next request asks
						// again from the same point; exceptions here are only printed.
						String lastTime = jsonObject.getString("lastgettime");
						org.json.JSONArray jsonArray = jsonObject.getJSONArray("list");
						JSONArrayToDb(jsonArray);
						// An empty list stores nothing and sends no UI update, but the saved time
						// still advances.
						if(jsonArray.length() > 0){
							handler.sendEmptyMessage(MsgConst.UPDATE_UI_LISTVIEW);
						}
						TimeConfigManager.updateLastTimeByItem("interletter", lastTime);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * @return String 内部信息数据
	 * */
	public String getInterLetterList() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("act","getinterletterlist"));
		// The stored "interletter" time is sent as lastgettime; getInterLetterFromServer replaces
		// it with the server's value after each stored batch.
		params.add(new BasicNameValuePair("lastgettime",TimeConfigManager.getLastTimeByItem("interletter")));
		return Util.getStringFromURL(Constants.serverUrl + "esmain/mobileplatform.do", params);

	}
}
