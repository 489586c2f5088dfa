/*
 * Fetches new inter-letter messages from the server and stores them locally, and announces waiting
 * messages by broadcast. Each start, when Constants.isNetConnect is true, a new thread calls
 * getInterLetterList with the last stored "interletter" time, passes the returned list to
 * JSONArrayToDb and then saves the reply's "lastgettime". JSONArrayToDb stores, per message, its
 * group, the message text with images and paragraph tags stripped, inline image records and file
 * attachment records, and sets the Constants new-message flags. The flag checks in onStartCommand
 * run right after that thread starts without waiting for it, so they may not yet see flags the
 * fetch sets.
 */
package com.mellavex.esenface.interletter.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.mellavex.esenface.interletter.dao.InterMessageDao;
import com.mellavex.esenface.interletter.dto.InterMessage;
import com.mellavex.esenface.interletter.dto.InterMessageAttachment;
import com.mellavex.esenface.interletter.dto.InterMessageGroup;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.main.config.TimeConfigManager;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMsgService extends Service {
	public static final String ACTION_UPDATE_MSG = "com.mellavex.esenface.interletter.UPDATE_MSG_SERVICE";
	public static final String ACTION_GET_ONE_MSG = "android.intent.action.GET_ONE_MSG_RECEIVER";
	public static final String ACTION_GET_SOME_MSG = "android.intent.action.GET_SOME_MSG_RECEIVER";
	/**
	 * Assigned only in onStartCommand, so setDataToSP needs a start to have happened first.
	 */
	private SharedPreferences sharedPreferences;
	private String lastTime;

	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	sharedPreferences = getSharedPreferences("login", Context.MODE_PRIVATE);
    	if (Constants.isNetConnect) {
    		new Thread(requestRunnable).start();
		}
    	// This class only ever sets these flags to true, so once set they trigger a broadcast on
    	// every later start unless other code clears them.
    	if(Constants.hasNewMsgOne){
    		Intent oneIntent = new Intent(ACTION_GET_ONE_MSG);
    		mHandler.sendMessage(mHandler.obtainMessage(0,oneIntent));
    	}
    	if(Constants.hasNewMsgSome){
    		Intent someIntent = new Intent(ACTION_GET_SOME_MSG);
    		mHandler.sendMessage(mHandler.obtainMessage(0,someIntent));
    	}
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Messages 0 and 1 broadcast the Intent carried in obj.
     */
    private Handler mHandler = new Handler() {
    	
    	public void handleMessage(android.os.Message msg) {
    		switch (msg.what) {
			case 0:
			case 1:
				if(msg.obj != null && msg.obj instanceof Intent){
					Intent intent = (Intent) msg.obj;
					sendBroadcast(intent);
				}
				break;
			}
    		super.handleMessage(msg);
    	};
    };
	Runnable requestRunnable = new Runnable() {
		
		@Override
		public void run() {
			String returnData = getInterLetterList();
			if (!Util.isNullOrEmpty(returnData)) {
				try {
					JSONObject jsonObject = new JSONObject(returnData);
					// getString throws if "lastgettime" is missing, which the catch below logs, so
					// nothing is stored for that reply.
					String lastTime = jsonObject.getString("lastgettime");
					JSONArray list = jsonObject.getJSONArray("list");
					if (list.length() > 0) {
						JSONArrayToDb(list);
						
						// The time is saved only after every row is written and only when the list
						// is non-empty; an empty list or a failure partway leaves the old time, so
						// the next request asks from the same point.
						TimeConfigManager.updateLastTimeByItem("interletter", lastTime);
					}
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
				}

			}

		}
	};
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Returns null when no server URL is set, which run treats as nothing to fetch.
	 */
	public String getInterLetterList() {
		if (Util.isNullOrEmpty(Constants.serverUrl))
			return null;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String act_params = "getinterletterlist";
		params.add(new BasicNameValuePair("act", act_params));
		String lastGetTime = TimeConfigManager.getLastTimeByItem("interletter");
		params.add(new BasicNameValuePair("lastgettime", lastGetTime));
		String returnVal;
		returnVal = Util.getStringFromURL(Constants.serverUrl + "esmain/mobileplatform.do", params);
		return returnVal;
	}
	protected void setDataToSP(String key, String value) {
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences
				.edit();
		sharedPreferencesEditor.putString(key, value);
		sharedPreferencesEditor.commit();
		
	}

	public void JSONArrayToDb(JSONArray jsonArray) throws JSONException {
		InterMessageDao dbhelper = new InterMessageDao();
		for (int i = 0; i < jsonArray.length(); i++) {
			// Each element is read as a string and parsed separately; empty strings are skipped.
			String obj = jsonArray.getString(i);
			if("".equals(obj)){
				continue;
			}
			JSONObject object = new JSONObject(obj);
			String sendDate = object.optString("sendDate");
			String senderId = object.optString("senderId");
			String senderName = object.optString("senderName");
			String messageId = object.optString("messageId");
			String groupId = object.optString("groupId");
			
			int msgType = object.optInt("msgType");
			String content = object.optString("content");
			// The trimmed content, still holding its image tags, feeds the image records below,
			// while the stored text has images and paragraph tags removed.
			content = getContentDelOthers(content);
			String conStr = getContentDelImg(content);
			String receiver = object.optString("receiver");
			JSONArray attachments = object.optJSONArray("attachments");
			
			
			InterMessage targetMessage = new InterMessage(messageId, senderId, senderName,
					receiver, conStr, sendDate);
			
			targetMessage.setGroupId(object.optString("groupId"));
			targetMessage.setReceiverId(object.optString("receiverId"));
			
			handleMsgGroup(object);
			
			// An empty groupId marks a one-to-one message, otherwise a group message; the matching
			// flag drives the broadcast on the next start.
			if(Util.isNullOrEmpty(groupId)){
				 Constants.hasNewMsgOne = true;
			} else {
				Constants.hasNewMsgSome = true;
			}
			// Type 1 is stored unread, with its image records typed 1; every other type is stored
			// read, typed 0, and sets hasReceivedMsg.
			if(msgType == 1){
				getImagesInfoAndToDb(content, messageId, 1);
				targetMessage.setMsgType(1);
				targetMessage.setIsRead(0);
			} else {
				getImagesInfoAndToDb(content, messageId, 0);
				targetMessage.setMsgType(0);
				targetMessage.setIsRead(1);  
				Constants.hasReceivedMsg = true;
			}
			dbhelper.insert(targetMessage);
			
			if(attachments != null){
				for (int j = 0; j < attachments.length(); j++) {
					JSONObject jsonObject = attachments.getJSONObject(j);
					// getString and getInt throw if a field is missing, which aborts the whole
					// list, so later messages are not stored and the time is not advanced.
					String msgId=jsonObject.getString("thirdId");
					String attachId = jsonObject.getString("attachmentId");
					String fileName = jsonObject.getString("fileName");
					String fileSize = jsonObject.getString("fileSize");
					int downloadType = jsonObject.getInt("attachType");
					InterMessageAttachment msgAttachment = new InterMessageAttachment(attachId, msgId, 
							fileName, fileSize, 2, downloadType, 0);
					dbhelper.insertAttchment(msgAttachment);
				}
			}
		}
	}
	
	private void handleMsgGroup(JSONObject obj){
		JSONObject msgGroupJSONObject = obj.optJSONObject("messageGroup");
		if(msgGroupJSONObject != null){
			InterMessageDao dbhelper = new InterMessageDao();
			
			String groupId = msgGroupJSONObject.optString("groupId");
			String groupName=msgGroupJSONObject.optString("groupName");
			String contactIds = msgGroupJSONObject.optString("contactIds");
			String contactNames = msgGroupJSONObject.optString("contactNames");
			InterMessageGroup messageGroup = new InterMessageGroup(groupId, groupName, contactIds, contactNames);
			dbhelper.insertMessageGroup(messageGroup);
			
		}
	}

	private String getContentDelOthers(String content){
		// Only when both markers are present, the content is cut from the first "<p>" up to the
		// first "<div" after it, or to the end if there is none. For example,
		// "x<p>hi</p><div>sig" becomes "<p>hi</p>".
		if(!content.contains("<p>") || !content.contains("<div")){
			return content;
		}
		int i = content.indexOf("<p>");
		// The search starts at the "<p>", so a "<div" before it is ignored: "<div>a<p>b" becomes
		// "<p>b".
		int j = content.indexOf("<div", i);
		if (j < 0) {
			j = content.length();
		}
		content = content.substring(i,j);
		return content;
	}
	private void getImagesInfoAndToDb(String content, String messageId, int type) {

		InterMessageDao dbhelper = new InterMessageDao();
		List<String> list = new ArrayList<String>();
		list = Util.getImgStr(content);
		if (list.size() == 0)
			return;

		for (int j = 0; j < list.size(); j++) {

			String ss = list.get(j);
			String[] s = ss.split("=");
			// Each image string must split on "=" into at least three parts, with an "&" in the
			// third; "a=b=c&d=e" gives the id "c" and the file name "e". Anything shorter throws a
			// runtime exception that reaches the catch in run.
			String respurl = s[2].substring(0,s[2].indexOf("&"));
			String filename = s[s.length - 1];
			InterMessageAttachment msgAttachment = new InterMessageAttachment(respurl, messageId, filename, "",
					1, type, 0);
			dbhelper.insertAttchment(msgAttachment);

		
		}

	}

	private String getContentDelImg(String content) {
		while (true) {
			if (content.contains("<img")) {
				// Each pass removes everything from the last "<img" through the next ">", plus
				// every other copy of that text. The loop repeats until no "<img" remains.
				int startImg = content.lastIndexOf("<img");
				int endImg = content.indexOf(">", startImg);
				// An "<img" with no closing ">" is removed through the end of the text.
				if (endImg < 0) {
					endImg = content.length() - 1;
				}
				String del = content.substring(startImg, endImg + 1);
				content = content.replace(del, "");
			} else {
				break;
			}
		}
		// replace drops every copy at once, so each of these loops runs a single pass:
		// "<p>a</p><p>b</p>" ends as "ab".
		while (true) {
			if (content.contains("<p>")) {
				content = content.replace("<p>", "");
			} else {
				break;
			}
		}
		while (true) {
			if (content.contains("</p>")) {
				content = content.replace("</p>", "");
			} else {
				break;
			}
		}
		return content;
	}
}
