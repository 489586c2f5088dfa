/*
 * Stand-in for the company's platform server: login, ping, loginout, registerdevice and
 * getserverversion on esmain/mobileplatform.do, from the data's server, users and devices.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginArea {
	/** The codes LoginUtilHelper switches on; any other code means a wrong name or password. */
	static final int OK = 1, REGISTER = 2, WAITING = 3, REJECTED = 4, FORBIDDEN = 5, WRONG = 0;

	private final PlatformServer server;

	LoginArea(PlatformServer server) {
		this.server = server;
		server.on(PlatformServer.MOBILE, "login", this::login);
		server.on(PlatformServer.MOBILE, "ping", this::ping);
		server.on(PlatformServer.MOBILE, "loginout", this::loginout);
		server.on(PlatformServer.MOBILE, "registerdevice", this::registerDevice);
		server.on(PlatformServer.MOBILE, "getserverversion", this::serverVersion);
	}

	/**
	 * Fields id, pw (MD5 hex of the password) and the device fields (uuid, ...). Answers
	 * "code;userName;serverVersion;serverName" with a session cookie once id and pw match, the
	 * bare code 0 otherwise. The session counts as logged in only with code 1.
	 */
	private String login(Request req) {
		JSONObject user = server.find("users", "id", req.param("id"));
		if (user == null || !md5(user.optString("password")).equals(req.param("pw"))) {
			return String.valueOf(WRONG);
		}
		int code = OK;
		if (user.optBoolean("deviceCheck")) {
			code = deviceCode(device(user.optString("id"), req.param("uuid")));
		}
		Session session = req.startSession(user.optString("id"), req.param("uuid"));
		session.loggedIn = code == OK;
		JSONObject info = serverInfo();
		return code + ";" + user.optString("name") + ";" + info.optString("version") + ";"
				+ info.optString("name");
	}

	private static int deviceCode(JSONObject device) {
		if (device == null) {
			return REGISTER;
		}
		switch (device.optString("state")) {
		case "approved":
			return OK;
		case "waiting":
			return WAITING;
		case "rejected":
			return REJECTED;
		case "forbidden":
			return FORBIDDEN;
		default:
			return REGISTER;
		}
	}

	/** "success" for a logged-in session; NetworkStateService logs in again on anything else. */
	private String ping(Request req) {
		Session session = req.session();
		return session != null && session.loggedIn ? "success" : "nosession";
	}

	private String loginout(Request req) {
		return req.endSession() ? "success" : "nosession";
	}

	/**
	 * Fields id, uuid and des, with the session that the login answered code 2 or 4 to. Records the
	 * request as waiting and answers 3; answers 0 without such a session.
	 */
	private String registerDevice(Request req) throws JSONException {
		Session session = req.session();
		String userId = req.param("id");
		String uuid = req.param("uuid");
		if (session == null || !session.userId.equals(userId) || uuid == null || uuid.isEmpty()) {
			return String.valueOf(WRONG);
		}
		JSONObject device = device(userId, uuid);
		if (device == null) {
			device = new JSONObject();
			device.put("uuid", uuid);
			device.put("userId", userId);
			server.area("devices").put(device);
		}
		device.put("state", "waiting");
		device.put("des", req.param("des") == null ? "" : req.param("des"));
		return String.valueOf(WAITING);
	}

	private String serverVersion(Request req) {
		return serverInfo().optString("version");
	}

	private JSONObject serverInfo() {
		JSONObject info = server.data.optJSONObject("server");
		return info == null ? new JSONObject() : info;
	}

	/** The user's record of the device, or null. */
	private JSONObject device(String userId, String uuid) {
		for (int i = 0; i < server.area("devices").length(); i++) {
			JSONObject device = server.area("devices").optJSONObject(i);
			if (device != null && device.optString("uuid").equals(uuid)
					&& device.optString("userId").equals(userId)) {
				return device;
			}
		}
		return null;
	}

	/** Lower-case hex MD5 of the UTF-8 text, as the app's Util.enctryptPw sends it. */
	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
