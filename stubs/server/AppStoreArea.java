/*
 * Stand-in for the company's app store on its fixed hosts (home.vendor.example and
 * store.example, both pointed at this server): acts getappslist, getappdetail and getappiconorpic
 * on mobapp/mobproduct.do, and the APK files under mobapp/app/esen/<aid>/android/<device>/, from
 * the data's "apps" list. The icon, picture and APK files it names are read from
 * stubs/server/apps/ (the APKs are tiny real ones: what aapt packages from a manifest with the
 * app's package name, versionName and label).
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppStoreArea {
	/** The store's endpoint (the same path on both hosts). */
	static final String STORE = "/mobapp/mobproduct.do";
	/** Where the files named in the data are kept. */
	static final File FILES = new File("stubs/server/apps");

	private final PlatformServer server;

	AppStoreArea(PlatformServer server) {
		this.server = server;
		server.on(STORE, "getappslist", this::list);
		server.on(STORE, "getappdetail", this::detail);
		server.on(STORE, "getappiconorpic", this::file);
		JSONArray apps = server.area("apps");
		for (int i = 0; i < apps.length(); i++) {
			final JSONObject app = apps.optJSONObject(i);
			if (app != null && !app.optString("apk").isEmpty()) {
				server.on("/mobapp/app/esen/" + app.optString("aid") + "/android/" + app.optString("device") + "/"
						+ app.optString("apk"), null, req -> read(app.optString("apk")));
			}
		}
	}

	/**
	 * Fields org, plt and device: the apps for the device, as AppListHelper reads them (aid,
	 * changTime, name, iconname, project, version, des, filesize in MB, packageName, activity).
	 */
	private String list(Request req) throws JSONException {
		JSONArray reply = new JSONArray();
		JSONArray apps = server.area("apps");
		for (int i = 0; i < apps.length(); i++) {
			JSONObject app = apps.optJSONObject(i);
			if (app == null || !app.optString("device").equals(req.param("device"))) {
				continue;
			}
			JSONObject item = new JSONObject();
			for (String key : new String[] { "aid", "changTime", "name", "iconname", "project", "version", "des",
					"packageName", "activity" }) {
				item.put(key, app.optString(key));
			}
			item.put("filesize", app.optDouble("filesize", 0));
			reply.put(item);
		}
		return reply.toString();
	}

	/** Field aid: the app's pictures as picname, their file names separated by ";". */
	private String detail(Request req) throws JSONException {
		JSONObject app = app(req.param("aid"));
		JSONArray pics = app.optJSONArray("pics");
		StringBuilder names = new StringBuilder();
		for (int i = 0; pics != null && i < pics.length(); i++) {
			names.append(i > 0 ? ";" : "").append(pics.optString(i));
		}
		return new JSONObject().put("picname", names.toString()).toString();
	}

	/** Fields aid and filename: the bytes of that app's icon or one of its pictures. */
	private Object file(Request req) throws IOException {
		JSONObject app = app(req.param("aid"));
		String name = req.param("filename");
		boolean known = name != null && name.equals(app.optString("iconname"));
		JSONArray pics = app.optJSONArray("pics");
		for (int i = 0; !known && pics != null && i < pics.length(); i++) {
			known = name.equals(pics.optString(i));
		}
		if (!known) {
			throw new IllegalArgumentException("no file " + name + " for app " + app.optString("aid"));
		}
		return read(name);
	}

	/** The app with this aid; an unknown aid answers an error (status 500). */
	private JSONObject app(String aid) {
		JSONObject app = server.find("apps", "aid", aid);
		if (app == null) {
			throw new IllegalArgumentException("no app " + aid);
		}
		return app;
	}

	private static byte[] read(String name) throws IOException {
		return Files.readAllBytes(new File(FILES, name).toPath());
	}

	/**
	 * Makes the bytes the reply's body: PlatformServer writes a handler's answer as UTF-8 text with
	 * its length, so the answer is a placeholder of the same length and the exchange's response
	 * stream is swapped for one that writes the bytes in its place.
	 */
}
