/*
 * Stand-in for the company's platform server: internal messages on esmain/mobileplatform.do (acts
 * getinterletterlist, sendinterletter, createmsggroup, updattemsggroup, uploadattach and, next to
 * the bulletins' files, downloadattach), kept in the data's "interletter" object: messages
 * {id, senderId, senderName, receiverIds, receiver, title, content, sendDate, groupId,
 * attachments:[attachment ids]}, groups {id, name, members, names} (comma lists, the creator among
 * the members) and attachments {id, fileName, data (the bytes in base64)}; uploaded pictures in memory.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageArea {
	/** How a receiver id names a whole organisation: the prefix, then the org's id. */
	static final String ORG_PREFIX = "org$all$";

	private final PlatformServer server;
	/** The bytes of the attachments: the data's and the uploaded pictures. */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();

	MessageArea(PlatformServer server) {
		this.server = server;
		JSONArray attachments = server.part("interletter", "attachments");
		for (int i = 0; i < attachments.length(); i++) {
			JSONObject attachment = attachments.optJSONObject(i);
			files.put(attachment.optString("id"), Base64.getDecoder().decode(attachment.optString("data")));
		}
		server.on(PlatformServer.MOBILE, "getinterletterlist", this::list);
		server.on(PlatformServer.MOBILE, "sendinterletter", this::send);
		server.on(PlatformServer.MOBILE, "createmsggroup", this::createGroup);
		server.on(PlatformServer.MOBILE, "updattemsggroup", this::updateGroup);
		server.on(PlatformServer.MOBILE, "uploadattach", this::upload);
		server.on(PlatformServer.MOBILE, "downloadattach", this::download);
	}

	/**
	 * Field lastgettime: what the last answer gave (the number of messages the server then held),
	 * empty for everything. Answers {"lastgettime", "list"} with the messages since then that the
	 * session's user sent (msgType 1, the receivers as senderId) or is among the receivers of
	 * (msgType 0), receiverId always the user.
	 */
	private String list(Request req) throws JSONException {
		String user = req.user();
		if (user == null) {
			return "";
		}
		JSONArray messages = server.part("interletter", "messages");
		int since = 0;
		try {
			since = Integer.parseInt(req.param("lastgettime"));
		} catch (NumberFormatException e) {
			// none yet: everything
		}
		JSONArray list = new JSONArray();
		for (int i = Math.max(since, 0); i < messages.length(); i++) {
			JSONObject message = messages.getJSONObject(i);
			if (user.equals(message.optString("senderId"))) {
				list.put(entry(message, user, 1));
			}
			if (users(message.optString("receiverIds")).contains(user)) {
				list.put(entry(message, user, 0));
			}
		}
		JSONObject reply = new JSONObject();
		reply.put("lastgettime", String.valueOf(messages.length()));
		reply.put("list", list);
		return reply.toString();
	}

	/** The message as the user sees it: sent (msgType 1) or received (0). */
	private JSONObject entry(JSONObject message, String user, int msgType) throws JSONException {
		JSONObject entry = new JSONObject();
		entry.put("messageId", message.optString("id"));
		entry.put("senderId", msgType == 1 ? message.optString("receiverIds") : message.optString("senderId"));
		entry.put("senderName", msgType == 1 ? message.optString("receiver") : message.optString("senderName"));
		entry.put("receiverId", user);
		entry.put("receiver", message.optString("receiver"));
		entry.put("groupId", message.optString("groupId"));
		entry.put("msgType", msgType);
		entry.put("sendDate", message.optString("sendDate"));
		entry.put("content", message.optString("content"));
		JSONArray ids = message.optJSONArray("attachments");
		if (ids != null) {
			JSONArray attachments = new JSONArray();
			for (int i = 0; i < ids.length(); i++) {
				JSONObject file = PlatformServer.find(server.part("interletter", "attachments"), "id", ids.optString(i));
				if (file != null) {
					JSONObject attachment = new JSONObject();
					attachment.put("thirdId", message.optString("id"));
					attachment.put("attachmentId", file.optString("id"));
					attachment.put("fileName", file.optString("fileName"));
					attachment.put("fileSize", files.get(file.optString("id")).length + "B");
					attachment.put("attachType", msgType);
					attachments.put(attachment);
				}
			}
			entry.put("attachments", attachments);
		}
		JSONObject group = PlatformServer.find(server.part("interletter", "groups"), "id", message.optString("groupId"));
		if (group != null) {
			JSONObject messageGroup = new JSONObject();
			messageGroup.put("groupId", group.optString("id"));
			messageGroup.put("groupName", group.optString("name"));
			messageGroup.put("contactIds", group.optString("members"));
			messageGroup.put("contactNames", group.optString("names"));
			entry.put("messageGroup", messageGroup);
		}
		return entry;
	}

	/**
	 * Fields receiverIds (users and org$all$<orgId>), receiver (their names), messageTitle,
	 * messageContent, messageSendDate, and for a group groupId (a group the sender belongs to) and
	 * groupName. Stores the message for the receivers that exist and answers {"successsize",
	 * "failuresize", "msgid", "failureinfo"}, nothing stored when none exists.
	 */
	private String send(Request req) throws JSONException {
		String user = req.user();
		if (user == null) {
			return "";
		}
		List<String> ids = ids(req.param("receiverIds"));
		String groupId = req.param("groupId") == null ? "" : req.param("groupId");
		JSONObject group = PlatformServer.find(server.part("interletter", "groups"), "id", groupId);
		boolean member = groupId.isEmpty() || (group != null && users(group.optString("members")).contains(user));
		List<String> failed = new ArrayList<String>();
		for (String id : ids) {
			if (!member || !exists(id)) {
				failed.add(id);
			}
		}
		int success = ids.size() - failed.size();
		String id = "";
		if (success > 0) {
			id = UUID.randomUUID().toString().replace("-", "");
			List<String> delivered = new ArrayList<String>(ids);
			delivered.removeAll(failed);
			JSONObject message = new JSONObject();
			message.put("id", id);
			message.put("senderId", user);
			message.put("senderName", name(user));
			message.put("receiverIds", String.join(",", delivered));
			message.put("receiver", req.param("receiver"));
			message.put("title", req.param("messageTitle"));
			message.put("content", req.param("messageContent"));
			message.put("sendDate", req.param("messageSendDate"));
			message.put("groupId", groupId);
			server.part("interletter", "messages").put(message);
		}
		JSONObject reply = new JSONObject();
		reply.put("successsize", String.valueOf(success));
		reply.put("failuresize", String.valueOf(failed.size()));
		reply.put("msgid", id);
		reply.put("failureinfo", failed.isEmpty() ? "" : "接收人不存在：" + String.join(",", failed));
		return reply.toString();
	}

	/**
	 * Fields gid (new), idList and captionList (comma lists of the same length), groupName. Stores
	 * the group with the creator among its members; answers 1, or 0 when it cannot.
	 */
	private String createGroup(Request req) throws JSONException {
		String user = req.user();
		String gid = req.param("gid");
		List<String> ids = ids(req.param("idList"));
		List<String> names = ids(req.param("captionList"));
		if (user == null || gid == null || gid.isEmpty() || PlatformServer.find(server.part("interletter", "groups"), "id", gid) != null || ids.isEmpty()
				|| ids.size() != names.size()) {
			return "0";
		}
		JSONObject group = new JSONObject();
		group.put("id", gid);
		members(group, user, ids, names, req.param("groupName"));
		server.part("interletter", "groups").put(group);
		return "1";
	}

	/**
	 * Fields gid (a group the user belongs to), idList, captionList and groupName, as for create:
	 * the group gets them, the user staying a member. Answers 1, or 0 when it cannot.
	 */
	private String updateGroup(Request req) throws JSONException {
		String user = req.user();
		JSONObject group = PlatformServer.find(server.part("interletter", "groups"), "id", req.param("gid"));
		List<String> ids = ids(req.param("idList"));
		List<String> names = ids(req.param("captionList"));
		if (user == null || group == null || !users(group.optString("members")).contains(user) || ids.isEmpty()
				|| ids.size() != names.size()) {
			return "0";
		}
		members(group, user, ids, names, req.param("groupName"));
		return "1";
	}

	private void members(JSONObject group, String user, List<String> ids, List<String> names, String groupName)
			throws JSONException {
		ids = new ArrayList<String>(ids);
		names = new ArrayList<String>(names);
		if (!ids.contains(user)) {
			ids.add(user);
			names.add(name(user));
		}
		group.put("name", groupName);
		group.put("members", String.join(",", ids));
		group.put("names", String.join(",", names));
	}

	/**
	 * The picture upload (FileUtil.uploadMsgFile): a multipart body with one part "file". Keeps its
	 * bytes and answers {"status":"ok", "attachmentId", "contentType", "fileName", "fileSize"}, or
	 * a status with a msg when there is no session or no file.
	 */
	private String upload(Request req) throws Exception {
		byte[] body = req.exchange.getRequestBody().readAllBytes();
		JSONObject reply = new JSONObject();
		String type = req.exchange.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		// ISO-8859-1 keeps one char per byte, so indexes in the text are indexes in the body.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = at < 0 ? -1 : text.indexOf("name=\"file\"");
		if (req.user() == null || start < 0) {
			reply.put("status", "error");
			reply.put("msg", start < 0 ? "没有文件" : "未登录");
			return reply.toString();
		}
		String boundary = "--" + type.substring(at + "boundary=".length()).trim();
		int headEnd = text.indexOf("\r\n\r\n", start);
		String head = text.substring(start, headEnd);
		int nameAt = head.indexOf("filename=\"") + "filename=\"".length();
		String fileName = new String(head.substring(nameAt, head.indexOf('"', nameAt)).getBytes(StandardCharsets.ISO_8859_1),
				StandardCharsets.UTF_8);
		int typeAt = head.indexOf("Content-Type:");
		String contentType = typeAt < 0 ? "application/octet-stream" : head.substring(typeAt + 13).trim();
		byte[] data = Arrays.copyOfRange(body, headEnd + 4, text.indexOf("\r\n" + boundary, headEnd));
		String id = UUID.randomUUID().toString().replace("-", "");
		files.put(id, data);
		reply.put("status", "ok");
		reply.put("attachmentId", id);
		reply.put("contentType", contentType);
		reply.put("fileName", fileName);
		reply.put("fileSize", String.valueOf(data.length));
		return reply.toString();
	}

	/**
	 * Field attachmentId: a message's attachment or uploaded picture answers its bytes (with their
	 * length); other ids answer null, which hands them on to the bulletins' files.
	 */
	private Object download(Request req) throws Exception {
		byte[] data = files.get(req.param("attachmentId"));
		if (data != null && req.user() != null) {
			return data;
		}
		return null;
	}

	private String name(String user) {
		JSONObject found = server.find("users", "id", user);
		return found == null ? user : found.optString("name");
	}

	/** Whether the id is a user or an org$all$ organisation of the data. */
	private boolean exists(String id) {
		if (id.startsWith(ORG_PREFIX)) {
			return server.find("orgs", "id", id.substring(ORG_PREFIX.length())) != null;
		}
		return server.find("users", "id", id) != null;
	}

	/** The users a comma list names: users as they are, an organisation as all users in it and below. */
	private Set<String> users(String ids) {
		Set<String> users = new LinkedHashSet<String>();
		for (String id : ids(ids)) {
			if (!id.startsWith(ORG_PREFIX)) {
				users.add(id);
				continue;
			}
			Set<String> orgs = new LinkedHashSet<String>();
			orgs.add(id.substring(ORG_PREFIX.length()));
			JSONArray all = server.area("orgs");
			for (boolean more = true; more;) {
				more = false;
				for (int i = 0; i < all.length(); i++) {
					JSONObject org = all.optJSONObject(i);
					if (orgs.contains(org.optString("parent")) && orgs.add(org.optString("id"))) {
						more = true;
					}
				}
			}
			JSONArray people = server.area("users");
			for (int i = 0; i < people.length(); i++) {
				if (orgs.contains(people.optJSONObject(i).optString("org"))) {
					users.add(people.optJSONObject(i).optString("id"));
				}
			}
		}
		return users;
	}

	private static List<String> ids(String list) {
		List<String> ids = new ArrayList<String>();
		if (list != null) {
			for (String id : list.split(",")) {
				if (!id.trim().isEmpty()) {
					ids.add(id.trim());
				}
			}
		}
		return ids;
	}

}
