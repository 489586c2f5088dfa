/*
 * Stand-in for the company's platform server: the forum on esmain/mobileplatform.do (acts getbbsgroup,
 * getbasebbslist, getbbsdetail, getbbscontent, publishbbs, replybbs, downloadbbsattach and
 * uploadbbsattach), from the data's "forum" object: groups, topics, replies and attachments (file
 * bytes in base64). Posted topics and replies and uploaded files are added to it in memory.
 */
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumArea {
	/** The answers the app reads as a failed post (publishbbs) and a successful reply (replybbs). */
	static final String POST_FAILED = "2", REPLY_OK = "1", REPLY_FAILED = "0";

	private final PlatformServer server;

	ForumArea(PlatformServer server) {
		this.server = server;
		server.on(PlatformServer.MOBILE, "getbbsgroup", this::groups);
		server.on(PlatformServer.MOBILE, "getbasebbslist", this::topics);
		server.on(PlatformServer.MOBILE, "getbbsdetail", this::detail);
		server.on(PlatformServer.MOBILE, "getbbscontent", this::replies);
		server.on(PlatformServer.MOBILE, "publishbbs", this::publish);
		server.on(PlatformServer.MOBILE, "replybbs", this::reply);
		server.on(PlatformServer.MOBILE, "downloadbbsattach", this::download);
		server.on(PlatformServer.MOBILE, "uploadbbsattach", this::upload);
	}

	/** Answers every group: groupName, groupId, createTime. */
	private String groups(Request req) throws JSONException {
		if (req.user() == null) {
			return "";
		}
		JSONArray groups = server.part("forum", "groups");
		JSONArray reply = new JSONArray();
		for (int i = 0; i < groups.length(); i++) {
			JSONObject group = groups.getJSONObject(i);
			JSONObject item = new JSONObject();
			item.put("groupName", group.optString("groupName"));
			item.put("groupId", group.optString("groupId"));
			item.put("createTime", group.optString("createTime"));
			reply.put(item);
		}
		return reply.toString();
	}

	/**
	 * Fields groupidlist (JSON array of group ids) and lasttime. Answers, for each listed group, its
	 * topics created or replied to at or after lasttime (all of them for an empty one), and as
	 * lastgettime the time of this answer, which the device sends back as its next lasttime.
	 */
	private String topics(Request req) throws JSONException {
		if (req.user() == null) {
			return "";
		}
		String lastTime = req.param("lasttime") == null ? "" : req.param("lasttime");
		JSONArray ids = new JSONArray(isEmpty(req.param("groupidlist")) ? "[]" : req.param("groupidlist"));
		JSONArray grouplist = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			String groupId = ids.getString(i);
			JSONArray lists = new JSONArray();
			JSONArray topics = server.part("forum", "topics");
			for (int j = 0; j < topics.length(); j++) {
				JSONObject topic = topics.getJSONObject(j);
				if (topic.optString("groupId").equals(groupId) && latestTime(topic).compareTo(lastTime) >= 0) {
					JSONObject item = new JSONObject();
					item.put("id", topic.optString("id"));
					item.put("name", topic.optString("name"));
					item.put("ontop", topic.optString("ontop", "0"));
					item.put("ontopChangeTime", topic.optString("ontopChangeTime"));
					item.put("authorId", topic.optString("authorId"));
					item.put("authorName", userName(topic.optString("authorId")));
					item.put("createTime", topic.optString("createTime"));
					item.put("recentlyReplyTime", latestTime(topic));
					item.put("groupId", groupId);
					lists.put(item);
				}
			}
			JSONObject group = new JSONObject();
			group.put("groupid", groupId);
			group.put("lists", lists);
			grouplist.put(group);
		}
		JSONObject reply = new JSONObject();
		reply.put("lastgettime", now());
		reply.put("grouplist", grouplist);
		return reply.toString();
	}

	/**
	 * Field bbsid. Counts the view and answers the topic's content, counts, latest reply and the
	 * files attached to it (attachmentId, fileName, fileSize in bytes).
	 */
	private String detail(Request req) throws JSONException {
		JSONObject topic = PlatformServer.find(server.part("forum", "topics"), "id", req.param("bbsid"));
		if (req.user() == null || topic == null) {
			return "";
		}
		topic.put("browseCount", topic.optInt("browseCount") + 1);
		JSONArray replies = repliesOf(topic.optString("id"));
		JSONObject last = replies.length() == 0 ? new JSONObject() : replies.getJSONObject(replies.length() - 1);
		JSONArray files = new JSONArray();
		JSONArray ids = list(topic, "attachments");
		for (int i = 0; i < ids.length(); i++) {
			JSONObject attach = PlatformServer.find(server.part("forum", "attachments"), "attachmentId", ids.getString(i));
			if (attach != null) {
				JSONObject file = new JSONObject();
				file.put("attachmentId", attach.optString("attachmentId"));
				file.put("fileName", attach.optString("fileName"));
				file.put("fileSize", String.valueOf(bytesOf(attach).length));
				files.put(file);
			}
		}
		JSONObject reply = new JSONObject();
		reply.put("id", topic.optString("id"));
		reply.put("replyCount", String.valueOf(replies.length()));
		reply.put("browseCount", String.valueOf(topic.optInt("browseCount")));
		reply.put("content", topic.optString("content"));
		reply.put("recentlyReplyTime", latestTime(topic));
		reply.put("recentReplyName", last.has("authorId") ? userName(last.optString("authorId")) : "");
		reply.put("recentReplyId", last.optString("replyId"));
		reply.put("uploadCount", String.valueOf(files.length()));
		reply.put("topicAttachment", files);
		return reply.toString();
	}

	/** Field bbsid. Answers the topic's replies, oldest first, each with its attached files. */
	private String replies(Request req) throws JSONException {
		JSONObject topic = PlatformServer.find(server.part("forum", "topics"), "id", req.param("bbsid"));
		if (req.user() == null || topic == null) {
			return "";
		}
		JSONArray replies = repliesOf(topic.optString("id"));
		JSONArray lists = new JSONArray();
		for (int i = 0; i < replies.length(); i++) {
			JSONObject reply = replies.getJSONObject(i);
			JSONObject item = new JSONObject();
			item.put("replyId", reply.optString("replyId"));
			item.put("authorId", reply.optString("authorId"));
			item.put("createTime", reply.optString("createTime"));
			item.put("authorName", userName(reply.optString("authorId")));
			item.put("replyContent", reply.optString("content"));
			JSONArray files = new JSONArray();
			JSONArray ids = list(reply, "attachments");
			for (int j = 0; j < ids.length(); j++) {
				JSONObject attach = PlatformServer.find(server.part("forum", "attachments"), "attachmentId", ids.getString(j));
				if (attach != null) {
					JSONObject file = new JSONObject();
					file.put("attachmentId", attach.optString("attachmentId"));
					file.put("fileName", attach.optString("fileName"));
					files.put(file);
				}
			}
			item.put("replyAttachment", files);
			lists.put(item);
		}
		JSONObject answer = new JSONObject();
		answer.put("replyCount", replies.length());
		answer.put("lists", lists);
		return answer.toString();
	}

	/**
	 * Fields groupid, name, content and the attachment fields. Stores the topic with the session's
	 * user as author and answers its id; answers 2 without a session, for an unknown group or for an
	 * empty title or text.
	 */
	private String publish(Request req) throws JSONException {
		String name = req.param("name");
		String content = req.param("content");
		if (req.user() == null || PlatformServer.find(server.part("forum", "groups"), "groupId", req.param("groupid")) == null || isEmpty(name)
				|| isEmpty(content)) {
			return POST_FAILED;
		}
		JSONObject topic = new JSONObject();
		topic.put("id", nextId("topics", "id"));
		topic.put("groupId", req.param("groupid"));
		topic.put("name", name);
		topic.put("ontop", "0");
		topic.put("authorId", req.session().userId);
		topic.put("createTime", now());
		topic.put("content", content);
		attach(req, topic);
		server.part("forum", "topics").put(topic);
		return topic.optString("id");
	}

	/**
	 * Fields tid, content and the attachment fields. Stores the reply with the session's user as
	 * author and answers 1; answers 0 without a session, for an unknown topic or for an empty text.
	 */
	private String reply(Request req) throws JSONException {
		JSONObject topic = PlatformServer.find(server.part("forum", "topics"), "id", req.param("tid"));
		if (req.user() == null || topic == null || isEmpty(req.param("content"))) {
			return REPLY_FAILED;
		}
		JSONObject reply = new JSONObject();
		reply.put("replyId", nextId("replies", "replyId"));
		reply.put("topicId", topic.optString("id"));
		reply.put("authorId", req.session().userId);
		reply.put("createTime", now());
		reply.put("content", req.param("content"));
		attach(req, reply);
		server.part("forum", "replies").put(reply);
		return REPLY_OK;
	}

	/**
	 * Links the uploads named in the post's utypes ("id=uType;..."): pictures (uType img), which the
	 * text shows inline, under "pictures", other files under "attachments", listed for download.
	 */
	private void attach(Request req, JSONObject post) throws JSONException {
		JSONArray pictures = new JSONArray();
		JSONArray files = new JSONArray();
		String utypes = req.param("utypes") == null ? "" : req.param("utypes");
		for (String entry : utypes.split(";")) {
			String[] kv = entry.split("=", 2);
			if (kv.length == 2 && PlatformServer.find(server.part("forum", "attachments"), "attachmentId", kv[0]) != null) {
				("img".equals(kv[1]) ? pictures : files).put(kv[0]);
			}
		}
		post.put("pictures", pictures);
		post.put("attachments", files);
	}

	/** GET field id: answers the attachment's bytes; anything unknown answers an error (status 500). */
	private Object download(Request req) {
		JSONObject attach = PlatformServer.find(server.part("forum", "attachments"), "attachmentId", req.param("id"));
		if (req.user() == null || attach == null) {
			throw new IllegalArgumentException("no attachment " + req.param("id"));
		}
		return bytesOf(attach);
	}

	/**
	 * A multipart/form-data POST with the file in the part named "file". Stores it and answers its
	 * attachmentId, filePath (the server's path, ending in a name of its own), uType (img for a
	 * picture, file otherwise) and contentType; answers nothing without a session or a file part.
	 */
	private String upload(Request req) throws IOException, JSONException {
		byte[] body = req.exchange.getRequestBody().readAllBytes();
		String type = req.exchange.getRequestHeaders().getFirst("Content-Type");
		if (req.user() == null || type == null || !type.contains("boundary=")) {
			return "";
		}
		String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (int start = text.indexOf(boundary); start >= 0; start = text.indexOf(boundary, start + 1)) {
			int headEnd = text.indexOf("\r\n\r\n", start);
			int end = headEnd < 0 ? -1 : text.indexOf("\r\n" + boundary, headEnd);
			if (end < 0) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			if (head.contains("name=\"file\"") && head.contains("filename=\"")) {
				String fileName = field(head, "filename=\"", "\"");
				String contentType = head.contains("Content-Type:") ? field(head, "Content-Type:", "\r\n").trim()
						: "application/octet-stream";
				String id = nextId("attachments", "attachmentId");
				JSONObject attach = new JSONObject();
				attach.put("attachmentId", id);
				attach.put("fileName", fileName);
				attach.put("filePath", "bbsattach/" + id + "_" + fileName);
				attach.put("contentType", contentType);
				attach.put("uType", contentType.startsWith("image/") ? "img" : "file");
				attach.put("data", Base64.getEncoder().encodeToString(Arrays.copyOfRange(body, headEnd + 4, end)));
				server.part("forum", "attachments").put(attach);
				JSONObject reply = new JSONObject();
				for (String key : new String[] { "attachmentId", "filePath", "uType", "contentType" }) {
					reply.put(key, attach.optString(key));
				}
				return reply.toString();
			}
		}
		return "";
	}

	/** The text after from, up to the next until (or the end). */
	private static String field(String text, String from, String until) {
		int start = text.indexOf(from) + from.length();
		int end = text.indexOf(until, start);
		return end < 0 ? text.substring(start) : text.substring(start, end);
	}

	/** The topic's replies in the order they were made. */
	private JSONArray repliesOf(String topicId) {
		JSONArray found = new JSONArray();
		JSONArray all = server.part("forum", "replies");
		for (int i = 0; i < all.length(); i++) {
			if (all.optJSONObject(i).optString("topicId").equals(topicId)) {
				found.put(all.optJSONObject(i));
			}
		}
		return found;
	}

	/** The time of the topic's latest reply, its creation time when it has none. */
	private String latestTime(JSONObject topic) {
		String latest = topic.optString("createTime");
		JSONArray replies = repliesOf(topic.optString("id"));
		for (int i = 0; i < replies.length(); i++) {
			String time = replies.optJSONObject(i).optString("createTime");
			if (time.compareTo(latest) > 0) {
				latest = time;
			}
		}
		return latest;
	}

	/** The user's name from the data's users, the id itself for an unknown user. */
	private String userName(String userId) {
		JSONObject user = server.find("users", "id", userId);
		return user == null ? userId : user.optString("name");
	}

	/** One more than the largest number among the part's ids. */
	private String nextId(String part, String field) {
		long max = 0;
		JSONArray list = server.part("forum", part);
		for (int i = 0; i < list.length(); i++) {
			try {
				max = Math.max(max, Long.parseLong(list.optJSONObject(i).optString(field)));
			} catch (NumberFormatException e) {
				// an id that is not a number takes no part in the numbering
			}
		}
		return String.valueOf(max + 1);
	}

	private static byte[] bytesOf(JSONObject attach) {
		return Base64.getDecoder().decode(attach.optString("data"));
	}

	private static JSONArray list(JSONObject item, String name) {
		JSONArray list = item.optJSONArray(name);
		return list == null ? new JSONArray() : list;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

}
