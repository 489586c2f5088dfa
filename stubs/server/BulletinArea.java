/*
 * Stand-in for the company's platform server: bulletins on esmain/mobileplatform.do (acts
 * getbulletingroupnew, getbulletinlistwithnocontent, getbulletindetail and downloadattach), from the
 * data's "bulletins" object: groups, bulletins, pictures and attachments (file bytes in base64).
 */
package server;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BulletinArea {
	private final PlatformServer server;

	BulletinArea(PlatformServer server) {
		this.server = server;
		server.on(PlatformServer.MOBILE, "getbulletingroupnew", this::groups);
		server.on(PlatformServer.MOBILE, "getbulletinlistwithnocontent", this::list);
		server.on(PlatformServer.MOBILE, "getbulletindetail", this::detail);
		server.on(PlatformServer.MOBILE, "downloadattach", this::download);
	}

	/**
	 * Field groupInfo: {groupId: lastGetTime} of the groups the device holds. Answers every group
	 * with its latest publish time as updateTime and, as newCount, the number of its bulletins
	 * published after the device's time for it (all of them when the device has none).
	 */
	private String groups(Request req) throws JSONException {
		if (!loggedIn(req)) {
			return "";
		}
		JSONObject info = new JSONObject(req.param("groupInfo") == null ? "{}" : req.param("groupInfo"));
		JSONArray groups = part("groups");
		JSONArray reply = new JSONArray();
		for (int i = 0; i < groups.length(); i++) {
			JSONObject group = groups.getJSONObject(i);
			String groupId = group.optString("groupId");
			JSONObject item = new JSONObject();
			item.put("groupId", groupId);
			item.put("groupName", group.optString("groupName"));
			String latest = latest(groupId);
			if (!latest.isEmpty()) {
				item.put("updateTime", latest);
			}
			item.put("newCount", since(groupId, info.optString(groupId)).length());
			reply.put(item);
		}
		return reply.toString();
	}

	/**
	 * Fields groupid and lasttime. Answers the group's bulletins published after lasttime (all of
	 * them for an empty one), without their content, and as lastgettime the group's latest publish
	 * time, which the device sends back as its next lasttime.
	 */
	private String list(Request req) throws JSONException {
		if (!loggedIn(req)) {
			return "";
		}
		String groupId = req.param("groupid");
		JSONArray found = since(groupId, req.param("lasttime"));
		JSONArray lists = new JSONArray();
		for (int i = 0; i < found.length(); i++) {
			JSONObject bulletin = found.getJSONObject(i);
			JSONObject item = new JSONObject();
			for (String key : new String[] { "bulletinId", "title", "onTop", "onTopTime", "publisher", "publishTime", "groupId" }) {
				item.put(key, bulletin.optString(key));
			}
			lists.put(item);
		}
		JSONObject reply = new JSONObject();
		reply.put("lastgettime", latest(groupId));
		reply.put("lists", lists);
		return reply.toString();
	}

	/** Field bulletinId. Answers its content, contentType and attachments (fileName, attachmentId). */
	private String detail(Request req) throws JSONException {
		JSONObject bulletin = item("bulletins", "bulletinId", req.param("bulletinId"));
		if (!loggedIn(req) || bulletin == null) {
			return "";
		}
		JSONArray attachments = new JSONArray();
		JSONArray all = part("attachments");
		for (int i = 0; i < all.length(); i++) {
			JSONObject attach = all.getJSONObject(i);
			if (attach.optString("bulletinId").equals(bulletin.optString("bulletinId"))) {
				JSONObject item = new JSONObject();
				item.put("fileName", attach.optString("fileName"));
				item.put("attachmentId", attach.optString("attachmentId"));
				attachments.put(item);
			}
		}
		JSONObject reply = new JSONObject();
		reply.put("content", bulletin.optString("content"));
		reply.put("contentType", bulletin.optString("contentType"));
		reply.put("attachments", attachments);
		return reply.toString();
	}

	/**
	 * Field attachmentId: a picture's id (the id= of an inline picture's src) or an attachment's
	 * attachmentId. Answers the file's bytes; anything unknown answers an error (status 500).
	 */
	private String download(Request req) {
		String id = req.param("attachmentId");
		JSONObject file = item("pictures", "id", id);
		if (file == null) {
			file = item("attachments", "attachmentId", id);
		}
		if (!loggedIn(req) || file == null) {
			throw new IllegalArgumentException("no file " + id);
		}
		return bytes(req, Base64.getDecoder().decode(file.optString("data")));
	}

	/**
	 * Makes the bytes the reply's body. PlatformServer writes a handler's answer as UTF-8 text, so
	 * the exchange's response stream is swapped for one that writes the bytes in place of the
	 * answer, which is a placeholder of the same length.
	 */
	static String bytes(Request req, final byte[] bytes) {
		OutputStream body = req.exchange.getResponseBody();
		req.exchange.setStreams(null, new FilterOutputStream(body) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(bytes);
			}
		});
		return "x".repeat(bytes.length);
	}

	private static boolean loggedIn(Request req) {
		return req.session() != null && req.session().loggedIn;
	}

	/** The group's bulletins published after time (all of them for a null or empty time). */
	private JSONArray since(String groupId, String time) {
		JSONArray found = new JSONArray();
		JSONArray all = part("bulletins");
		for (int i = 0; i < all.length(); i++) {
			JSONObject bulletin = all.optJSONObject(i);
			if (bulletin.optString("groupId").equals(groupId)
					&& (time == null || bulletin.optString("publishTime").compareTo(time) > 0)) {
				found.put(bulletin);
			}
		}
		return found;
	}

	/** The latest publish time of the group's bulletins, "" when it has none. */
	private String latest(String groupId) {
		String latest = "";
		JSONArray found = since(groupId, null);
		for (int i = 0; i < found.length(); i++) {
			String time = found.optJSONObject(i).optString("publishTime");
			if (time.compareTo(latest) > 0) {
				latest = time;
			}
		}
		return latest;
	}

	/** The first item of the part whose field equals value, or null. */
	private JSONObject item(String part, String field, String value) {
		JSONArray list = part(part);
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			if (value != null && value.equals(item.optString(field, null))) {
				return item;
			}
		}
		return null;
	}

	/** One list of the data's "bulletins" object, empty when the data has none. */
	private JSONArray part(String name) {
		JSONObject bulletins = server.data.optJSONObject("bulletins");
		JSONArray list = bulletins == null ? null : bulletins.optJSONArray(name);
		return list == null ? new JSONArray() : list;
	}
}
