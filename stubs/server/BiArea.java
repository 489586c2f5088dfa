/*
 * Stand-in for the company's BI server: actions getportallist and getreportlist on bimobile.do,
 * from the data's "bi" object: portals [{caption, img, image, users (optional: the only users who
 * see it), reports [{rptid, caption, img, image, content}]}]. img is the key the app looks up in
 * imageoptions.txt, image the file (under stubs/server/bi/) it maps to; a report's image
 * "default.jpg" tells the app to show its own screenshot of the report when it has one. Each
 * request's action, user, caption and device fields are kept in bi.requests.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BiArea {
	/** The BI endpoint, relative to the server address the app is given. */
	static final String BI = "/bimobile.do";
	/** Where the image files named in the data are kept. */
	static final File FILES = new File("stubs/server/bi");
	/** The device fields the app sends with every request (DeviceInfoHelper.setDeviceParams). */
	private static final String[] DEVICE = { "uuid", "brand", "deviceVersion", "os", "resolution" };

	private final PlatformServer server;

	BiArea(PlatformServer server) {
		this.server = server;
		server.on(BI, "getportallist", this::portalList);
		server.on(BI, "getreportlist", this::reportList);
	}

	/**
	 * A zip of portals.txt [{img, caption}] ("[]" when the user sees none), imageoptions.txt
	 * (img=file lines) and the image files, for the session's user.
	 */
	private Object portalList(Request req) throws Exception {
		String user = user(req);
		JSONArray list = new JSONArray();
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		StringBuilder options = new StringBuilder();
		for (JSONObject portal : portals(user)) {
			list.put(new JSONObject().put("img", portal.optString("img")).put("caption", portal.optString("caption")));
			image(portal, options, files);
		}
		return zip(req, "portals.txt", list, options, files);
	}

	/**
	 * Field caption: a portal the session's user sees. A zip of rpts.txt [{img, caption, rptid}],
	 * imageoptions.txt and the image files.
	 */
	private Object reportList(Request req) throws Exception {
		String caption = req.param("caption");
		JSONObject portal = null;
		for (JSONObject p : portals(user(req))) {
			if (p.optString("caption").equals(caption)) {
				portal = p;
			}
		}
		if (portal == null) {
			throw new IllegalArgumentException("no portal " + caption);
		}
		JSONArray list = new JSONArray();
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		StringBuilder options = new StringBuilder();
		JSONArray reports = portal.optJSONArray("reports");
		for (int i = 0; reports != null && i < reports.length(); i++) {
			JSONObject report = reports.getJSONObject(i);
			list.put(new JSONObject().put("img", report.optString("img")).put("caption", report.optString("caption"))
					.put("rptid", report.optString("rptid")));
			image(report, options, files);
		}
		return zip(req, "rpts.txt", list, options, files);
	}

	/** The user of the request's logged-in session, after the request is recorded; an error without one. */
	private String user(Request req) throws JSONException {
		Session session = req.session();
		JSONObject request = new JSONObject();
		request.put("action", req.param("action"));
		request.put("user", session == null ? JSONObject.NULL : session.userId);
		request.put("caption", req.param("caption") == null ? JSONObject.NULL : req.param("caption"));
		for (String field : DEVICE) {
			request.put(field, req.param(field) == null ? JSONObject.NULL : req.param(field));
		}
		bi().getJSONArray("requests").put(request);
		if (req.user() == null) {
			throw new IllegalStateException("no session");
		}
		return req.user();
	}

	/** The portals the user sees: those with no users list, and those whose list names the user. */
	private List<JSONObject> portals(String user) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray portals = bi().getJSONArray("portals");
		for (int i = 0; i < portals.length(); i++) {
			JSONObject portal = portals.getJSONObject(i);
			JSONArray users = portal.optJSONArray("users");
			boolean sees = users == null;
			for (int j = 0; !sees && j < users.length(); j++) {
				sees = user.equals(users.optString(j));
			}
			if (sees) {
				found.add(portal);
			}
		}
		return found;
	}

	/** Adds the item's img=image line and its image file. */
	private static void image(JSONObject item, StringBuilder options, Map<String, byte[]> files) throws IOException {
		String image = item.optString("image");
		options.append(item.optString("img")).append('=').append(image).append("\r\n");
		File file = new File(FILES, image);
		if (!files.containsKey(image) && file.isFile()) {
			files.put(image, Files.readAllBytes(file.toPath()));
		}
	}

	/** The zip of the list (as name), imageoptions.txt and the files, as the reply's body. */
	private static byte[] zip(Request req, String name, JSONArray list, StringBuilder options, Map<String, byte[]> files)
			throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
			files.put(name, list.toString().getBytes(StandardCharsets.UTF_8));
			files.put("imageoptions.txt", options.toString().getBytes(StandardCharsets.UTF_8));
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				zip.putNextEntry(new ZipEntry(file.getKey()));
				zip.write(file.getValue());
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/** The data's "bi" object, with its portals and requests lists made when missing. */
	private JSONObject bi() throws JSONException {
		JSONObject bi = server.data.optJSONObject("bi");
		if (bi == null) {
			bi = new JSONObject();
			server.data.put("bi", bi);
		}
		if (bi.optJSONArray("portals") == null) {
			bi.put("portals", new JSONArray());
		}
		if (bi.optJSONArray("requests") == null) {
			bi.put("requests", new JSONArray());
		}
		return bi;
	}
}
