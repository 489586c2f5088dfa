/*
 * Runs three background fetches against the same server endpoint, each chosen by its "act"
 * parameter: the bulletin group list, the bulletins of one group, and one bulletin's detail. Each
 * fetch starts a worker thread that requests JSON, parses it and writes the result to the local
 * database through the DAOs. It then reports back through the Handler with one of the message
 * codes below. The group and list requests send each group's stored lastGetTime, and parsing a
 * bulletin list writes a new lastGetTime back, so list fetches advance the time used by later
 * requests.
 */
package com.mellavex.esenface.bulletin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.mellavex.esenface.bulletin.bean.Attachment;
import com.mellavex.esenface.bulletin.bean.Bulletin;
import com.mellavex.esenface.bulletin.bean.BulletinGroup;
import com.mellavex.esenface.bulletin.dao.BulletinDao;
import com.mellavex.esenface.bulletin.dao.BulletinGroupDao;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.DBUtil;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公告服务管理类
 */
public class BulletinManager {

	/**
	 * Receives the completion codes below from worker threads, so whoever supplies it gets its
	 * results on the Handler's own thread.
	 */
	private Handler handler;
	private Context context;

	// 未读状态
	public static final int NOT_READ = 0;
	// 已读状态
	public static final int IS_READ = 1;

	/**
	 * Message codes sent to the handler. Their values overlap the read-state constants above, so
	 * they must only be compared against Message.what.
	 */
	public static final int GET_BULLETIN_GROUP_FINISH = 0;
	public static final int GET_BULLETIN_FINISH = 1;
	public static final int GET_BULLETIN_DETAIL_FINISH = 2;
	public static final int HAS_ATTACHMENT = 3;
	public static final int GET_NO_DATA = 4;

	public BulletinManager(Handler handler, Context context) {
		super();
		this.handler = handler;
		this.context = context;
	}

	/**
	 * 启动线程读取公告组信息
	 */
	public void getBulletinGroupFromServer() {
		// The finish message is sent even when the request returned nothing or parsing failed, so
		// the caller is always told the fetch ended.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String groupData = getBulletinGroup();
				List<BulletinGroup> bulletinGroupList = parseBulletinGroupData(groupData);
				// Skipping the database sync on a null or empty result matters: addBulletinGroup
				// deletes every stored group whose id is absent from the new list, so an empty
				// list would wipe all local groups.
				if (bulletinGroupList != null && bulletinGroupList.size() > 0) {
					addBulletinGroup(bulletinGroupList);
				}
				handler.sendEmptyMessage(GET_BULLETIN_GROUP_FINISH);
			}
		}).start();
	}

	/**
	 * 将从服务获取的公告组信息存入数据库
	 * 
	 * @param bulletinGroupList
	 */
	protected void addBulletinGroup(List<BulletinGroup> bulletinGroupList) {
		// Syncs the stored groups to the server's list. Stored groups found in the new list are
		// updated, new ones are added, and stored groups missing from it are deleted. For example,
		// stored A,B and server B,C gives update B, add C, delete A.
		BulletinGroupDao bgDao = new BulletinGroupDao();
		DBUtil.createTable(bgDao.CTEATE_BULLETIN_GROUP, true, null);

		List<Object> bgList = bgDao.getBulletinGroupList();
		List<String> gidListOld = new ArrayList<String>();
		List<String> gidListNew = new ArrayList<String>();
		BulletinGroup bg;
		String gidOld;
		// 1.依次将从数据库读出的原组信息的gid加入list
		for (int i = 0; i < bgList.size(); i++) {
			bg = (BulletinGroup) bgList.get(i);
			gidListOld.add(bg.getGroupId());
		}
		// 2.更改或添加现有组
		if (bulletinGroupList != null && bulletinGroupList.size() > 0) {
			for (int j = 0; j < bulletinGroupList.size(); j++) {
				bg = bulletinGroupList.get(j);
				gidListNew.add(bg.getGroupId());
				if (gidListOld.contains(bg.getGroupId())) {// 数据库中已经存在了
					bg.setNewCount(bg.getNewCount());
					bgDao.update(bg);
				} else {
					bgDao.add(bg);
				}
			}
		}
		// 3.如果原组中有新组中没有的，则删除该旧组
		for (int k = 0; k < gidListOld.size(); k++) {
			gidOld = gidListOld.get(k);
			if (!gidListNew.contains(gidOld)) {
				bgDao.delete(gidOld);
			}
		}
	}

	/**
	 * 解析返回的公告组数据
	 * 
	 * @param returnData
	 * @return
	 */
	protected List<BulletinGroup> parseBulletinGroupData(String returnData) {
		// Returns null for an empty response. If the JSON breaks partway, it returns the groups
		// parsed before the error, so a malformed reply can yield a partial list.
		List<BulletinGroup> bulletinGroupList;
		if (Util.isNullOrEmpty(returnData)) {
			bulletinGroupList = null;
		} else {
			// Both timestamps are written under keys prefixed by the current serverId for any
			// non-empty response, before parsing, so they update even if parsing then fails.
			SharedPreferences sharedPreferences = context.getSharedPreferences(
					"login", 0);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong(Constants.serverId + "mainpresstime",
					System.currentTimeMillis());
			editor.putString(Constants.serverId + "mainlasttime", String.valueOf(System.currentTimeMillis()));
			editor.commit();
			bulletinGroupList = new ArrayList<BulletinGroup>();
			try {
				JSONArray jsonArray = new JSONArray(returnData);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject groupObj = jsonArray.getJSONObject(i);
					String updateTime;
					// A group without an updateTime gets the fixed default time instead of an
					// empty string.
					if (groupObj.optString("updateTime").isEmpty()) {
						updateTime = "2001-01-01 00:00:00";
					} else {
						updateTime = groupObj.optString("updateTime");
					}
					BulletinGroup group = new BulletinGroup();
					group.setUpdateTime(updateTime);
					group.setGroupName(groupObj.optString("groupName"));
					group.setGroupId(groupObj.optString("groupId"));
					group.setServerId(Constants.serverId);
					group.setNewCount(groupObj.optInt("newCount"));
					bulletinGroupList.add(group);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
			}
		}
		return bulletinGroupList;
	}

	/**
	 * 请求Url,获取Json格式的公告组列表
	 * 
	 * @return 公告组Json字符串
	 */
	public String getBulletinGroup() {
		// Sends the server a JSON object mapping each stored groupId to its lastGetTime. With no
		// stored groups it sends "{}".
		BulletinGroupDao bgDao = new BulletinGroupDao();
		List<Object> groupList = bgDao.getBulletinGroupList();
		BulletinGroup bg;
		JSONObject bgObj = new JSONObject();
		try {
			if (groupList != null) {
				if (groupList.size() > 0) {
					for (int i = 0; i < groupList.size(); i++) {
						bg = (BulletinGroup) groupList.get(i);
						bgObj.put(bg.getGroupId(), bg.getLastGetTime());
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}

		String url = Constants.serverUrl + "esmain/mobileplatform.do";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("act", "getbulletingroupnew"));
		params.add(new BasicNameValuePair("groupInfo", bgObj.toString()));

		return Util.getStringFromURL(url, params);
	}

	//******************************公告列表*******************************//

	/**
	 * 线程读取公告信息
	 */
	public void getBulletinListFromServer(final String groupId) {
		// The parsed list goes to addBulletin even when it is null, and addBulletin then does
		// nothing.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String bulletinListData = getBulletinListByGroupId(groupId);

				List<Bulletin> bulletinList = parseBulletinListData(
						bulletinListData, groupId);

				addBulletin(bulletinList);
				handler.sendEmptyMessage(GET_BULLETIN_FINISH);
			}
		}).start();
	}

	/**
	 * 将从服务获取的公告信息存入数据库
	 * 
	 * @param bulletinList
	 */
	protected void addBulletin(List<Bulletin> bulletinList) {
		// Each bulletin's existing row is deleted before it is added, so a bulletin fetched again
		// replaces its old copy instead of duplicating it.
		BulletinDao bdao = new BulletinDao();
		DBUtil.createTable(bdao.CREATE_TB_BULLETIN, true, null);
		DBUtil.createTable(bdao.CREATE_TB_BULLETINATTACH, true, null);

		Bulletin bulletin;
		// A null list (empty response) writes nothing.
		if (bulletinList == null) {
		} else if (bulletinList.size() > 0) {
			for (int i = 0; i < bulletinList.size(); i++) {
				bulletin = bulletinList.get(i);
				// 新上去的数据，删除原有数据，防止重复数据
				bdao.deleteOldBulletin(bulletin.getBulletinId());
				bdao.add(bulletin);
			}
		}
	}

	/**
	 * 解析返回的公告信息数据
	 * 
	 * @param bulletinListData
	 * @param groupId
	 * @return Bulletin类型的公告列表
	 */
	protected List<Bulletin> parseBulletinListData(String bulletinListData,
			String groupId) {
		// "lastgettime" and "lists" are read with the throwing getters, so if either is missing
		// the JSONException leaves an empty list and the group's counters untouched.
		List<Bulletin> bulletinList;
		if (Util.isNullOrEmpty(bulletinListData)) {
			bulletinList = null;
		} else {
			bulletinList = new ArrayList<Bulletin>();
			try {
				BulletinGroupDao gbDao = new BulletinGroupDao();
				JSONObject jsonObject = new JSONObject(bulletinListData);
				String lastGetTime = jsonObject.getString("lastgettime");
				JSONArray jsonArray = jsonObject.getJSONArray("lists");
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject bulletinObj = jsonArray.getJSONObject(i);
						Bulletin bulletin = new Bulletin();
						bulletin.setBulletinId(bulletinObj
								.optString("bulletinId"));
						bulletin.setTitle(bulletinObj.optString("title"));
						bulletin.setOnTop(bulletinObj.optString("onTop"));
						bulletin.setOnTopTime(bulletinObj
								.optString("onTopTime"));
						bulletin.setContent(bulletinObj.optString("content"));
						bulletin.setPublisher(bulletinObj
								.optString("publisher"));
						bulletin.setPublishTime(bulletinObj
								.optString("publishTime"));
						bulletin.setGroupId(bulletinObj.optString("groupId"));
						// Every fetched bulletin is stored as unread. Because addBulletin replaces
						// rows by id, refetching a bulletin that was already read marks it unread
						// again.
						bulletin.setIsRead(NOT_READ);
						bulletinList.add(bulletin);
					}
					// 将BulletinGroup中的新公告数置为0
					gbDao.updateNewCount(0, groupId);
					// 将BulletinGroup中的最后一条新消息公告时间修改
					gbDao.updateLastGetTime(lastGetTime, groupId);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
			}
		}
		return bulletinList;
	}

	/**
	 * 请求公告列表信息Url
	 * 
	 * @param groupId
	 *            公告组id
	 * @return 公告信息的Json格式字符串
	 */
	private String getBulletinListByGroupId(String groupId) {
		// Builds the list request. The lasttime parameter is the group's stored lastGetTime, or ""
		// when no bulletins of this group are stored locally. For example, a group with
		// lastGetTime set but bcount 0 sends lasttime "".
		BulletinGroupDao gbDao = new BulletinGroupDao();
		// 1.获取BulletinGroup获取服务器最后一条公告的时间
		BulletinGroup bg = gbDao.getBulletinGroupById(groupId);
		String groupLastGetTime = null;
		if(bg != null){
			groupLastGetTime = bg.getLastGetTime();
		}
		// 2.获取BulletinDao中对应groupId的公告数
		BulletinDao bulletinDao = new BulletinDao();
		int bcount = bulletinDao.getBulletinCountByGroupIdFromTA(groupId);
		// 3.如果公告数为0，则最后时间置为空
		String requestLastTime = bcount == 0 ? "" : groupLastGetTime;

		String url = Constants.serverUrl + "esmain/mobileplatform.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("act",
				"getbulletinlistwithnocontent"));
		params.add(new BasicNameValuePair("groupid", groupId));
		params.add(new BasicNameValuePair("lasttime", requestLastTime));
		return Util.getStringFromURL(url, params);
	}

	//********************************公告详情*****************************//

	/**
	 * 线程读取公告详情
	 */
	public void getBulletinDetailFromServer(final String bulletinId) {
		// Sends no finish message itself; parseBulletinDetailData reports GET_NO_DATA, the content
		// message or HAS_ATTACHMENT.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String bulletinContentData = getBulletinDetailById(bulletinId);

				parseBulletinDetailData(bulletinContentData, bulletinId);
			}
		}).start();
	}

	/**
	 * 请求公告详情信息Url
	 * 
	 * @param bulletinId
	 *            公告id
	 * @return 公告信息的Json格式字符串
	 */
	protected String getBulletinDetailById(String bulletinId) {
		String url = Constants.serverUrl + "esmain/mobileplatform.do";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("act",
				"getbulletindetail"));
		params.add(new BasicNameValuePair("bulletinId", bulletinId));

		return Util.getStringFromURL(url, params);
	}

	/**
	 * 解析返回的公告内容数据
	 * 
	 * @param bulletinContentData
	 * @param bulletinId
	 */
	protected void parseBulletinDetailData(String bulletinContentData,
			String bulletinId) {
		// The raw content is saved to the database first. Only the copy prefixed with
		// Constants.IMG_CSS is sent to the handler and to the image helper.
		if (Util.isNullOrEmpty(bulletinContentData)) {
			handler.sendEmptyMessage(BulletinManager.GET_NO_DATA);
		} else {
			// 初始化一个字符串对象用来解析返回的数据
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(bulletinContentData);
				String content = jsonObject.getString("content");
				String contentType = jsonObject.getString("contentType");
				BulletinDao bdao = new BulletinDao();
				bdao.updateContentById(bulletinId, content);

				String contentWithImg = Constants.IMG_CSS + content;
				// 通知页面加载带图片样式的内容
				Util.sendMsg2Handler("contentWithImg", contentWithImg,
						69905, handler);
				// The image-loading thread starts before attachments are parsed, so it runs
				// alongside the attachment inserts below.
				BulletinDetailHelper helper = new BulletinDetailHelper(contentWithImg, handler);
				// 启动线程读取图片
				new Thread(helper.getImgRunnable()).start();

				// 获取附件数据
				JSONArray attachArray = jsonObject.getJSONArray("attachments");
				int attachLength;
				if (attachArray != null) {
					attachLength = attachArray.length();
				} else {
					attachLength = 0;
				}

				if (attachLength > 0) {
					for (int j = 0; j < attachLength; j++) {
						JSONObject attachObj = attachArray.getJSONObject(j);

						if (attachObj != null) {
							Attachment attach = new Attachment();
							attach.setFileName(attachObj.optString("fileName"));
							attach.setAttachmentId(attachObj
									.optString("attachmentId"));
							attach.setBulletinId(bulletinId);
							bdao.addBulletinAttach(attach);
						}
					}
					// Sent once, after all attachments are stored, and only when there was at
					// least one.
					handler.sendEmptyMessage(HAS_ATTACHMENT);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
			}
		}
	}
}
