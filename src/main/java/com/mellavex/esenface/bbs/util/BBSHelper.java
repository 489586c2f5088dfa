/*
 * Fetches bulletin-board groups and topics from the server's mobileplatform.do endpoint, stores
 * them through BBSDao and TopicDao, and reports each outcome to the handler as one of the four
 * message codes. Group loading is handed back as a Runnable for the caller to run. Topic loading
 * starts its own thread: it reads the stored groups, sends their ids with a last-update time,
 * saves each returned topic and records the server's new time under the "bbstopic" item.
 */
package com.mellavex.esenface.bbs.util;

import android.content.Context;
import android.database.SQLException;
import android.os.Handler;

import com.mellavex.esenface.bbs.bean.BBSGroup;
import com.mellavex.esenface.bbs.bean.BBSTopic;
import com.mellavex.esenface.bbs.dao.BBSDao;
import com.mellavex.esenface.bbs.dao.TopicDao;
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

public class BBSHelper {
	
	public static final int GET_BBS_LIST_BY_ID = 69905;
	public static final int INIT_BBS_DATA = 139810;
	public static final int NO_BBS_GROUP = 209715;
	public static final int NO_BBS_TOPIC = 279620;

	private Handler handler;
	private Context context;

	public BBSHelper(Handler handler) {
		super();
		this.handler = handler;
	}

	public BBSHelper(Context context, Handler handler) {
		super();
		this.context = context;
		this.handler = handler;
	}

	/**
	 * Sends the stored "bbstopic" time unchanged and returns the raw reply; unlike the topic-list
	 * path, it neither clears that time nor saves or parses anything.
	 */
	public String getBBSTopicFromServer(String groupid) {
		String url = Constants.serverUrl + "esmain/mobileplatform.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("act", "getbbslist"));
		params.add(new BasicNameValuePair("groupid", groupid));
		params.add(new BasicNameValuePair("lasttime", TimeConfigManager
				.getLastTimeByItem("bbstopic")));
		String returnData = Util.getStringFromURL(url, params);
		return returnData;
	}

	public Runnable getBBSGrouprunnable(final int bbsGroupImgInR) {
		Runnable getBBSGrouprunnable = new Runnable() {

			@Override
			public void run() throws SQLException {
				String returnData = getBBSGroupFromServer();
				// A null or empty reply means no groups, so NO_BBS_GROUP is sent and nothing is
				// written.
				if (!Util.isNullOrEmpty(returnData)) {
					try {
						// 解析获取的bbs板块信息并将其存入客户端的数据库中
						insertBBSGroup(returnData, bbsGroupImgInR);
					} catch (JSONException e) {
						e.printStackTrace();
						LogUtil.addExceptionLog(e.getMessage(),
								Util.getStackTrace(e));
					}
					// 重新从数据库中查询出bbs分组信息
					BBSDao bbsDao = new BBSDao();
					bbsDao.getBBSGroupList();
					// This is sent even when parsing failed above, so the receiver gets
					// GET_BBS_LIST_BY_ID whether or not new groups were stored.
					handler.sendEmptyMessage(GET_BBS_LIST_BY_ID);
				} else {
					handler.sendEmptyMessage(NO_BBS_GROUP);
				}
			}

		};
		return getBBSGrouprunnable;
	}

	/**
	 * Each group gets the same image resource id and the current server id. Groups are inserted
	 * only after the whole array parses, so one entry missing "groupName", "groupId" or
	 * "createTime" throws and none are stored.
	 */
	private void insertBBSGroup(String returnData, int bbsGroupImgInR)
			throws JSONException {
		JSONArray jsonArray = new JSONArray(returnData);
		int length = jsonArray.length();
		List<BBSGroup> list = new ArrayList<BBSGroup>();
		for (int i = 0; i < length; i++) {
			JSONObject bbsObj = jsonArray.getJSONObject(i);
			BBSGroup group = new BBSGroup();
			group.setGroupimg(bbsGroupImgInR);
			group.setGroupName(bbsObj.getString("groupName"));
			group.setGroupid(bbsObj.getString("groupId"));
			group.setServerid(Constants.serverId);
			group.setCreateTime(bbsObj.getString("createTime"));
			list.add(group);
		}
		BBSDao bbsDao = new BBSDao();
		bbsDao.insertBBSGroup(list);
	}

	private String getBBSGroupFromServer() {
		String url = Constants.serverUrl + "esmain/mobileplatform.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("act", "getbbsgroup"));
		String returnData = Util.getStringFromURL(url, params);
		return returnData;
	}

	public void getTopicListFromServerWithThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				BBSDao bbsDao = new BBSDao();
				// If no groups are stored, getIdArr returns null and the request goes out with a
				// null groupidlist.
				List<Object> groupList = bbsDao.getBBSGroupList();
				String returnData = getTopicListFromServer(getIdArr(groupList));
				parseTopicListData(returnData);
			}
		}).start();
	}

	/**
	 * Expects a reply like {"lastgettime": t, "grouplist": [{"groupid": g, "lists": [topic,
	 * ...]}]}. Groups whose "lists" is absent or empty are skipped.
	 */
	protected void parseTopicListData(String returnData) {
		if (Util.isNullOrEmpty(returnData)) {
			handler.sendEmptyMessage(NO_BBS_TOPIC);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(returnData);
				String lastGetTime = jsonObject.getString("lastgettime");
				JSONArray jsonArray = jsonObject.getJSONArray("grouplist");

				// The saved time moves forward only when at least one group came back, so an empty
				// grouplist keeps the old time for the next request.
				if (jsonArray.length() > 0) {// 获得了新数据
					TopicDao tdao = new TopicDao();

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject groupListObj = jsonArray.getJSONObject(i);
						String groupId = groupListObj.optString("groupid");

						JSONArray listArr = groupListObj.optJSONArray("lists");
						if (listArr != null && listArr.length() > 0) {
							for (int j = 0; j < listArr.length(); j++) {
								BBSTopic topic = new BBSTopic();
								JSONObject topicObj = listArr.getJSONObject(j);
								String topicId = topicObj.optString("id");
								topic.setTopicId(topicId);
								topic.setName(topicObj.optString("name"));
								topic.setOntop(topicObj.optString("ontop"));
								topic.setOnTopChangeTime(topicObj
										.optString("ontopChangeTime"));
								topic.setAuthorid(topicObj.optString("authorId"));
								topic.setAuthorname(topicObj
										.optString("authorName"));
								topic.setCreatetime(topicObj
										.optString("createTime"));
								// Only this field uses getString, so a topic without
								// "recentlyReplyTime" throws and ends the loop. Topics saved
								// before it stay stored, but the time update is skipped.
								topic.setRecentlyreplaytime(topicObj
										.getString("recentlyReplyTime"));
								topic.setGroupid(topicObj.optString("groupId"));
								topic.setServerid(Constants.serverId);
								// Deleting by id before adding replaces an earlier copy of the
								// topic instead of storing it twice.
								tdao.deleteOldTopic(topicId);
								tdao.add(topic);
							}
						}

					}
					TimeConfigManager.updateLastTimeByItem(
							"bbstopic", lastGetTime);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
			}
			// Sent after a JSON error as well, so the receiver reloads from the database in both
			// cases.
			handler.sendEmptyMessage(INIT_BBS_DATA);
		}
	}

	/**
	 * Builds a JSON array of group ids. For example, groups "3" and "7" give ["3","7"]. Null
	 * entries are skipped, every element is cast to BBSGroup, and a null or empty list returns
	 * null.
	 */
	protected String getIdArr(List<Object> groupList) {
		JSONArray ary = new JSONArray();
		if (groupList != null && groupList.size() > 0) {
			for (int i = 0; i < groupList.size(); i++) {
				BBSGroup bg = (BBSGroup) groupList.get(i);
				if (bg != null) {
					ary.put(bg.getGroupid());
				}
			}
			return ary.toString();
		} else {
			return null;
		}
	}

	/**
	 * Clears the time when no topics are stored locally, so the request carries no time at all.
	 */
	protected String getTopicListFromServer(String ids) {
		TopicDao dao = new TopicDao();
		String lastTime = TimeConfigManager
				.getLastTimeByItem("bbstopic");
		/*
		 * 如果topic数据库无数据，获取最后更新时间为空，否则将客户端LAST_TIME 中存入的上次时间发送给服务器
		 */
		if (dao.getTopicCount() == 0) {
			lastTime = null;
		}
		String url = Constants.serverUrl + "esmain/mobileplatform.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("act", "getbasebbslist"));
		params.add(new BasicNameValuePair("groupidlist", ids));
		params.add(new BasicNameValuePair("lasttime", lastTime));
		return Util.getStringFromURL(url, params);
	}
}
