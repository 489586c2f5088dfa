/*
 * Stand-in for the company's platform server and the vendor's product service, for the personal
 * settings: act=modifyUserInfo on esmain/mobileplatorg.do (the user's phone and e-mail in the
 * data's users), and on the fixed hosts feedback.example and update.example (both pointed at this
 * server): act=feedback on app/mobproduct.do, act=getlastestversion on esenapp/mobproduct.do and
 * the app's APK under esenapp/app/esen/<md5 of the package>/android/<device>/, from the data's
 * "product": {"versions":[{packagename, device, version, apk (file bytes in base64)}],
 * "feedback":[...]}.
 */
package server;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsArea {
	/** FeedbackActivity's endpoint on feedback.example. */
	static final String FEEDBACK = "/app/mobproduct.do";
	/** CheckUpdateHelper's endpoint on update.example. */
	static final String UPDATE = "/esenapp/mobproduct.do";

	private final PlatformServer server;

	SettingsArea(PlatformServer server) {
		this.server = server;
		server.on(ContactArea.ORG, "modifyUserInfo", this::modifyUserInfo);
		server.on(FEEDBACK, "feedback", this::feedback);
		server.on(UPDATE, "getlastestversion", this::lastestVersion);
		JSONArray versions = product("versions");
		for (int i = 0; i < versions.length(); i++) {
			JSONObject version = versions.optJSONObject(i);
			if (version != null) {
				final String pkg = version.optString("packagename");
				final String device = version.optString("device");
				server.on(apkPath(pkg, device), null, req -> apk(req, pkg, device));
			}
		}
	}

	/**
	 * Fields userid, tel and email, with the user's own logged-in session: sets the user's phone
	 * and e-mail (the directory then shows them) and answers "1"; "0" otherwise.
	 */
	private String modifyUserInfo(Request req) throws JSONException {
		JSONObject user = server.find("users", "id", req.param("userid"));
		if (user == null || !req.param("userid").equals(req.user())) {
			return "0";
		}
		user.put("phone", req.param("tel") == null ? "" : req.param("tel"));
		user.put("email", req.param("email") == null ? "" : req.param("email"));
		return "1";
	}

	/**
	 * Fields version, email, content, serverversion, warversion, os and model: kept under the
	 * product's "feedback"; answers "0" (sent).
	 */
	private String feedback(Request req) throws JSONException {
		JSONObject item = new JSONObject();
		for (String key : new String[] { "version", "email", "content", "serverversion", "warversion", "os", "model" }) {
			item.put(key, req.param(key) == null ? "" : req.param(key));
		}
		product("feedback").put(item);
		return "0";
	}

	/** Fields packagename and device: the newest version held for them, "" when there is none. */
	private String lastestVersion(Request req) {
		JSONObject newest = newest(req.param("packagename"), req.param("device"));
		return newest == null ? "" : newest.optString("version");
	}

	/** The bytes of the newest version's file; an error when it has none. */
	private Object apk(Request req, String pkg, String device) {
		JSONObject newest = newest(pkg, device);
		if (newest == null || newest.optString("apk").isEmpty()) {
			throw new IllegalArgumentException("no file for " + pkg + " on " + device);
		}
		return Base64.getDecoder().decode(newest.optString("apk"));
	}

	private JSONObject newest(String pkg, String device) {
		JSONObject newest = null;
		JSONArray versions = product("versions");
		for (int i = 0; i < versions.length(); i++) {
			JSONObject version = versions.optJSONObject(i);
			if (version != null && version.optString("packagename").equals(pkg)
					&& version.optString("device").equals(device)
					&& (newest == null || compare(version.optString("version"), newest.optString("version")) > 0)) {
				newest = version;
			}
		}
		return newest;
	}

	/** Compares dotted versions part by part as numbers (a missing or bad part counts as 0). */
	static int compare(String a, String b) {
		String[] pa = a.split("\\."), pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int d = Integer.compare(part(pa, i), part(pb, i));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int part(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i]) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The path CheckUpdateHelper downloads from; the file name is AppListHelper.getFilePrefix's:
	 * the package's parts after the second, last first.
	 */
	static String apkPath(String pkg, String device) {
		String[] parts = pkg.split("\\.");
		String prefix = "";
		for (int i = 2; i < parts.length; i++) {
			prefix = parts[i] + prefix;
		}
		return "/esenapp/app/esen/" + LoginArea.md5(pkg) + "/android/" + device + "/" + prefix + ".apk";
	}

	/** The product's list under name, created empty when the data has none. */
	private JSONArray product(String name) {
		try {
			JSONObject product = server.data.optJSONObject("product");
			if (product == null) {
				product = new JSONObject();
				server.data.put("product", product);
			}
			JSONArray list = product.optJSONArray(name);
			if (list == null) {
				list = new JSONArray();
				product.put(name, list);
			}
			return list;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Makes the bytes the reply's body: PlatformServer writes a handler's answer as UTF-8 text with
	 * its length, so the answer is a placeholder of the same length and the exchange's response
	 * stream is swapped for one that writes the bytes in its place (as AppStoreArea does).
	 */
}
