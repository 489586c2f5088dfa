/*
 * Downloads the contact directory from the server and stores it in the local contact database.
 * getContactRunnable returns a task that calls getContact and hands the raw response to
 * insertDataToTA. insertDataToTA creates the contact table, reads a JSON object holding a "user"
 * array and an "org" array, and batch-inserts people and then organisations through initUser and
 * initOrg. It then records a load time and a loaded flag in the "login" preferences. Errors from
 * parsing or storing are caught and logged inside the task.
 */
package com.mellavex.esenface.contacts.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.contacts.bean.Organization;
import com.mellavex.esenface.contacts.bean.Person;
import com.mellavex.esenface.contacts.dao.ContactDao;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactHelper {
	/**
	 * 获取联系人列表
	 * 
	 * @return 获取并保存联系人的任务
	 */
	public Runnable getContactRunnable() {
		// The returned task only does its work when someone runs it; this method starts no thread
		// itself.
		Runnable networkTask = new Runnable() {
			@Override
			public void run() {
				// 从服务端获取联系人
				String returnData = getContact();
				// 将数据插入到本地数据库
				try {
					// Only parsing and storing sit inside the try, so a failure in getContact is
					// not caught or logged here.
					insertDataToTA(returnData);
				} catch (Exception e) {
					e.printStackTrace();
					// 记录异常日志
					LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
				}
			}
		};
		return networkTask;
	}

	/**
	 * 从服务端获取联系人
	 * 
	 * @return 系统联系人信息字符串
	 */
	private String getContact() {
		// 服务端地址
		String url = Constants.serverUrl + "esmain/mobileplatorg.do";
		// url传递参数
		List<NameValuePair> parms = new ArrayList<NameValuePair>();
		parms.add(new BasicNameValuePair("act", "exportuserAndorg"));
		// The only request parameter is act; the response string is passed on unparsed.
		return Util.getStringFromURL(url, parms);
	}

	/**
	 * 将联系人信息存储到本地的数据库
	 * 
	 * @param data
	 *            系统联系人信息字符串
	 */
	private void insertDataToTA(String data) throws JSONException {
		// A null or empty response leaves the table, the timestamp and the flag as they were.
		if (!Util.isNullOrEmpty(data)) {

			// 保存显示数据的时间毫秒数到配置文件
			SharedPreferences mSP = EsenApplication.getContext()
					.getSharedPreferences("login", Context.MODE_PRIVATE);
			SharedPreferences.Editor et = mSP.edit();
			// Both keys start with the server id, so each server keeps its own timestamp and flag
			// in the same preference file.
			et.putLong(Constants.serverId + "contactpresstime", System.currentTimeMillis());
			// 已经加载过联系人的标记
			et.putString(Constants.serverId + "contactflag", "yes");

			// 建表
			ContactDao contactdao = new ContactDao();
			// The preferences are committed only after both arrays are stored, so the flag stays
			// unset if the JSON parsing below throws.
			contactdao.createContactTA();

			// getJSONArray throws if "user" or "org" is missing; because users are inserted before
			// "org" is read, a response without "org" leaves the users stored but the preferences
			// uncommitted.
			JSONObject jso = new JSONObject(data);

			// 将用户数据插入到数据库中
			JSONArray userJsonArray = jso.getJSONArray("user");
			initUser(userJsonArray);
			// 将机构数据插入到数据库中
			JSONArray orgJsonArray = jso.getJSONArray("org");
			initOrg(orgJsonArray);
			// 保存参数
			et.commit();
		}
	}

	/**
	 * 解析用户信息并批量插入数据库
	 * 
	 * @param jsa
	 *            用户JSONArray对象
	 * @throws JSONException
	 */
	private void initUser(JSONArray jsa) throws JSONException {
		List<Object> personlist = new ArrayList<Object>();

		Person person;
		JSONObject user;
		// getJSONObject throws if an element is not an object, which stops the whole batch before
		// anything is inserted; optString gives an empty string for a missing field, so a user
		// without "email" is still stored.
		int jsaLength = jsa.length();
		for (int i = 0; i < jsaLength; i++) {
			person = new Person();
			user = jsa.getJSONObject(i);
			person.setUserId(user.optString("id"));
			person.setCaption(user.optString("caption"));
			person.setEmail(user.optString("email"));
			person.setTel(user.optString("tel"));
			person.setOrgId(user.optString("orgid"));
			personlist.add(person);
		}
		ContactDao contactdao = new ContactDao();
		// All users go in one batch call; an empty array passes an empty list.
		contactdao.insertDataBatch(personlist, Constants.CONTACT_PERSON);
	}

	/**
	 * 解析机构信息并批量插入数据库
	 * 
	 * @param jsa
	 *            机构JSONArray对象
	 * @throws JSONException
	 */
	private void initOrg(JSONArray jsa) throws JSONException {
		List<Object> orglist = new ArrayList<Object>();

		Organization org;
		JSONObject orgJson;
		int jsaLenth = jsa.length();
		// Same pattern as initUser: a non-object element aborts before insertion, and missing
		// fields become empty strings.
		for (int i = 0; i < jsaLenth; i++) {
			org = new Organization();
			orgJson = jsa.getJSONObject(i);
			org.setOrgId(orgJson.optString("id"));
			org.setCaption(orgJson.optString("caption"));
			org.setParentId(orgJson.optString("parentid"));
			orglist.add(org);
		}
		ContactDao contactdao = new ContactDao();
		contactdao.insertDataBatch(orglist, Constants.CONTACT_ORG);
	}

}
