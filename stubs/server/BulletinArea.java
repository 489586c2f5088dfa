/*
 * Stand-in for the company's platform server: bulletins on esmain/mobileplatform.do (acts
 * getbulletingroupnew, getbulletinlistwithnocontent, getbulletindetail and downloadattach), from the
 * data's "bulletins" object: groups, bulletins, pictures and attachments (file bytes in base64).
 */
package server;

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
		if (req.user() == null) {
			return "";
		}
		JSONObject info = new JSONObject(req.param("groupInfo") == null ? "{}" : req.param("groupInfo"));
		JSONArray groups = server.part("bulletins", "groups");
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
		if (req.user() == null) {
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
		JSONObject bulletin = PlatformServer.find(server.part("bulletins", "bulletins"), "bulletinId", req.param("bulletinId"));
		if (req.user() == null || bulletin == null) {
			return "";
		}
		JSONArray attachments = new JSONArray();
		JSONArray all = server.part("bulletins", "attachments");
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
	private Object download(Request req) {
		String id = req.param("attachmentId");
		JSONObject file = PlatformServer.find(server.part("bulletins", "pictures"), "id", id);
		if (file == null) {
			file = PlatformServer.find(server.part("bulletins", "attachments"), "attachmentId", id);
		}
		if (req.user() == null || file == null) {
			throw new IllegalArgumentException("no file " + id);
		}
		return Base64.getDecoder().decode(file.optString("data"));
	}

	/** The group's bulletins published after time (all of them for a null or empty time). */
	private JSONArray since(String groupId, String time) {
		JSONArray found = new JSONArray();
		JSONArray all = server.part("bulletins", "bulletins");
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

}
