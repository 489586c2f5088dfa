/*
 * Stand-in for the company's platform server: the usage-log upload on esmain/mobilelog.do
 * (action=addLogs), and for the vendor's product service on home.vendor.example: the device-info
 * report on app/mobproduct.do (act=senddeviceinfo). Both keep what they get under the data's "logs".
 */
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogArea {
	/** Where LogUtil.uploadLogFile and the BI module's LogsUtil.uploadLogFile post the log file. */
	static final String UPLOAD = "/esmain/mobilelog.do";
	/** The product service's path on the fixed host, as LogUtil.doSendDeviceInfo posts to it. */
	static final String PRODUCT = "/app/mobproduct.do";

	private final PlatformServer server;

	LogArea(PlatformServer server) {
		this.server = server;
		server.on(UPLOAD, null, this::addLogs);
		server.on(PRODUCT, "senddeviceinfo", this::deviceInfo);
	}

	/**
	 * action=addLogs; the body is the raw file {"logs":[{...},...],"mobile":{...}} and the session
	 * comes from the JSESSIONID cookie. Keeps each row with the session's user and the mobile
	 * object, and answers "success"; "nosession" without a logged-in session, "fail" when the body
	 * is not the logs and mobile objects.
	 */
	private String addLogs(Request req) throws JSONException, IOException {
		if (!"addLogs".equals(req.param("action"))) {
			return "unknown action: " + req.param("action");
		}
		String body = new String(req.exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String user = req.user();
		if (user == null) {
			return "nosession";
		}
		JSONArray logs;
		JSONObject mobile;
		try {
			JSONObject file = new JSONObject(body);
			logs = file.getJSONArray("logs");
			mobile = file.getJSONObject("mobile");
			for (int i = 0; i < logs.length(); i++) {
				logs.getJSONObject(i);
			}
		} catch (JSONException e) {
			return "fail";
		}
		JSONArray rows = stored("rows");
		for (int i = 0; i < logs.length(); i++) {
			JSONObject row = logs.getJSONObject(i);
			row.put("userId", user);
			row.put("mobile", mobile);
			rows.put(row);
		}
		return "success";
	}

	/**
	 * Field deviceinfo, the JSON object {uuid, brand, devicemodel, os, osversion, resolution,
	 * appversion, childappinfo:[...], serverversion}. Keeps it and answers "success"; "fail" when
	 * it is not a JSON object.
	 */
	private String deviceInfo(Request req) throws JSONException {
		String field = req.param("deviceinfo");
		JSONObject info;
		try {
			info = new JSONObject(field == null ? "" : field);
		} catch (JSONException e) {
			return "fail";
		}
		stored("deviceinfo").put(info);
		return "success";
	}

	/** A list under the data's "logs" object, created empty when missing. */
	private JSONArray stored(String name) throws JSONException {
		JSONObject logs = server.data.optJSONObject("logs");
		if (logs == null) {
			logs = new JSONObject();
			server.data.put("logs", logs);
		}
		JSONArray list = logs.optJSONArray(name);
		if (list == null) {
			list = new JSONArray();
			logs.put(name, list);
		}
		return list;
	}
}
