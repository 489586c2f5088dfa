/*
 * Stand-in for the company's BI server: viewing reports. On bimobile.do the actions getreport,
 * getzcalcnreport and calcreport (the page's generic requestServer call that calculates a report
 * with parameters); httpdownload.do (charts and maps by cache id), showchart.do (zgmobile and
 * getChartHtml) and ditu.do (getMapHtmlMobile). All is computed from each report's "content" in
 * the data's bi.portals[].reports[] (see BiArea):
 * params [{name, caption, default (optional), values [{v, c}]}], columns [{name, caption}] (rows
 * are grouped by the first, the others summed), drill (the columns shown after a drill on a value
 * of the first column), containers [{name, columns}], charts [{id, caption, columns [label, value],
 * format (optional "png")}], maps [{id, mapname, key, image, columns}], images and chartditu
 * [{src, image}] (files under stubs/server/bi/) and rows [{field: value}].
 * A report's parameter string is "name=value;org_name=caption" for each parameter in order (and the
 * drilled column last); its hash is the lowercase MD5 hex of that string ("" for none).
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportArea {
	private final PlatformServer server;
	/** The parameter values each user last calculated each report with: user|rptid → values. */
	private final Map<String, Map<String, String>> calcs = new HashMap<String, Map<String, String>>();
	/** The charts and maps of the reports handed out, by cache id: {rptid, item, values}. */
	private final Map<String, Object[]> caches = new HashMap<String, Object[]>();

	ReportArea(PlatformServer server) {
		this.server = server;
		server.on(BiArea.BI, "getreport", this::report);
		server.on(BiArea.BI, "getzcalcnreport", this::zcalcn);
		server.on(BiArea.BI, "calcreport", this::calc);
		server.on("/httpdownload.do", null, this::chart);
		server.on("/showchart.do", "zgmobile", this::zg);
		server.on("/showchart.do", "getChartHtml", this::chartHtml);
		server.on("/ditu.do", "getMapHtmlMobile", this::mapHtml);
	}

	/**
	 * Fields rptid and dituids (map image keys the device holds). A zip of the report JSON named
	 * rptid + paramhash, config.txt {paramhash, paramstr, values}, imageoptions.txt, chartditu.txt,
	 * imagemaps.txt and their images (map images the device holds left out); an empty body when a
	 * parameter has no value yet (no default and not calculated).
	 */
	private Object report(Request req) throws Exception {
		String rptid = req.param("rptid");
		JSONObject content = content(rptid);
		Map<String, String> values = values(user(req), rptid, content);
		JSONArray params = content.optJSONArray("params");
		for (int i = 0; params != null && i < params.length(); i++) {
			if (!values.containsKey(params.getJSONObject(i).getString("name"))) {
				return "";
			}
		}
		String paramstr = paramstr(content, values);
		String hash = paramstr.isEmpty() ? "" : LoginArea.md5(paramstr);
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		files.put(rptid + hash, json(rptid, content, values, paramstr).toString().getBytes(StandardCharsets.UTF_8));
		JSONObject config = new JSONObject().put("paramhash", hash).put("paramstr", paramstr).put("values", new JSONObject(values));
		files.put("config.txt", config.toString().getBytes(StandardCharsets.UTF_8));
		options(content.optJSONArray("images"), "src", "imageoptions.txt", files, null);
		options(content.optJSONArray("chartditu"), "src", "chartditu.txt", files, null);
		String held = req.param("dituids") == null ? "" : req.param("dituids");
		options(content.optJSONArray("maps"), "key", "imagemaps.txt", files, Arrays.asList(held.split(",")));
		return zip(req, files);
	}

	/**
	 * Fields rptid and containers (a JSON array of container names). A zip of one file named rptid:
	 * each container's JSON {attribute {name}, columns, rows} for the user's last calculated values,
	 * in the order asked, joined by "zcalcseparator".
	 */
	private Object zcalcn(Request req) throws Exception {
		String rptid = req.param("rptid");
		JSONObject content = content(rptid);
		Map<String, String> values = values(user(req), rptid, content);
		JSONArray names = new JSONArray(req.param("containers"));
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < names.length(); i++) {
			JSONObject container = PlatformServer.find(content.optJSONArray("containers"), "name", names.getString(i));
			JSONArray columns = container.getJSONArray("columns");
			text.append(i > 0 ? "zcalcseparator" : "").append(new JSONObject().put("attribute", new JSONObject().put("name", names.getString(i)))
					.put("columns", columns).put("rows", table(content, columns, values)));
		}
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		files.put(rptid, text.toString().getBytes(StandardCharsets.UTF_8));
		return zip(req, files);
	}

	/**
	 * Fields rptid, one per parameter (a missing one takes its default, or else its first value: the
	 * page's autoCalcRpt sends none) and optionally the drilled column with its value. Keeps them as
	 * the user's values for the report and answers {rptid, paramstr, paramhash}. A wrong report or value answers the error text with the headers
	 * X-ESEN-HEADER-RESULT EXCEPTION, -MESSAGE and -EXCEPTIONCLASSNAME.
	 */
	private String calc(Request req) throws Exception {
		String user = user(req);
		try {
			String rptid = req.param("rptid");
			JSONObject content = content(rptid);
			Map<String, String> values = new LinkedHashMap<String, String>();
			JSONArray params = content.optJSONArray("params");
			for (int i = 0; params != null && i < params.length(); i++) {
				JSONObject param = params.getJSONObject(i);
				String value = req.param(param.getString("name"));
				if (value == null) {
					value = param.optString("default", param.getJSONArray("values").getJSONObject(0).getString("v"));
				}
				if (PlatformServer.find(param.getJSONArray("values"), "v", value) == null) {
					throw new IllegalArgumentException("bad value of " + param.getString("name") + ": " + value);
				}
				values.put(param.getString("name"), value);
			}
			String drilled = drilled(content);
			if (drilled != null && req.param(drilled) != null) {
				values.put(drilled, req.param(drilled));
			}
			calcs.put(user + "|" + rptid, values);
			String paramstr = paramstr(content, values);
			header(req, "RESULT", "OK");
			header(req, "MESSAGE", "calculated " + rptid);
			return new JSONObject().put("rptid", rptid).put("paramstr", paramstr)
					.put("paramhash", paramstr.isEmpty() ? "" : LoginArea.md5(paramstr)).toString();
		} catch (IllegalArgumentException e) {
			header(req, "RESULT", "EXCEPTION");
			header(req, "MESSAGE", e.getMessage());
			header(req, "EXCEPTIONCLASSNAME", e.getClass().getName());
			return e.getMessage();
		}
	}

	/**
	 * Fields cacheid, width, height and action=getmap for a map. A chart's XML
	 * &lt;chart&gt;&lt;set label value/&gt;...&lt;/chart&gt; (a map's &lt;map&gt;&lt;area name
	 * value/&gt;...&lt;/map&gt;), or a PNG bar picture of width x height for a chart of format png.
	 */
	private Object chart(Request req) throws Exception {
		user(req);
		Object[] cache = caches.get(req.param("cacheid"));
		if (cache == null) {
			throw new IllegalArgumentException("no chart " + req.param("cacheid"));
		}
		JSONObject item = (JSONObject) cache[1];
		@SuppressWarnings("unchecked")
		JSONArray rows = table(content((String) cache[0]), columns(item), (Map<String, String>) cache[2]);
		int width = Integer.parseInt(req.param("width")), height = Integer.parseInt(req.param("height"));
		if ("png".equals(item.optString("format"))) {
			return png(rows, width, height);
		}
		boolean map = "getmap".equals(req.param("action"));
		StringBuilder xml = new StringBuilder("<" + (map ? "map" : "chart") + " caption=\"" + item.optString("caption")
				+ "\" width=\"" + width + "\" height=\"" + height + "\">");
		for (int i = 0; i < rows.length(); i++) {
			xml.append(map ? "<area name=\"" : "<set label=\"").append(rows.getJSONArray(i).get(0)).append("\" value=\"")
					.append(rows.getJSONArray(i).get(1)).append("\"/>");
		}
		return xml.append("</" + (map ? "map" : "chart") + ">").toString();
	}

	/**
	 * Fields zbs and zbcaptions (comma lists of the cells' values and captions), serietype,
	 * seriecaption, maintitle, subtitle, width and height: the chart's XML.
	 */
	private String zg(Request req) throws Exception {
		user(req);
		String[] values = req.param("zbs").split(","), captions = req.param("zbcaptions").split(",");
		StringBuilder xml = new StringBuilder("<chart type=\"" + req.param("serietype") + "\" caption=\"" + req.param("maintitle")
				+ "\" subcaption=\"" + req.param("subtitle") + "\" width=\"" + req.param("width") + "\" height=\""
				+ req.param("height") + "\"><series name=\"" + req.param("seriecaption") + "\">");
		for (int i = 0; i < values.length; i++) {
			xml.append("<set label=\"").append(i < captions.length ? captions[i] : "").append("\" value=\"").append(values[i]).append("\"/>");
		}
		return xml.append("</series></chart>").toString();
	}

	/**
	 * Fields reportid, cl (a chart's id), width, height and clickmap: the chart's click map for the
	 * user's values, one area a value across the width.
	 */
	private String chartHtml(Request req) throws Exception {
		String rptid = req.param("reportid");
		JSONObject content = content(rptid);
		JSONObject chart = PlatformServer.find(content.optJSONArray("charts"), "id", req.param("cl"));
		return areas(req.param("clickmap"), table(content, columns(chart), values(user(req), rptid, content)), req);
	}

	/** Fields reportid, cl (a map's id), mapname, width and height: the map's hot areas for the user's values. */
	private String mapHtml(Request req) throws Exception {
		String rptid = req.param("reportid");
		JSONObject content = content(rptid);
		JSONObject map = PlatformServer.find(content.optJSONArray("maps"), "id", req.param("cl"));
		return areas(map.getString("mapname"), table(content, columns(map), values(user(req), rptid, content)), req);
	}

	/** &lt;map name&gt; with an &lt;area&gt; per row, the width split evenly, titled "label:value". */
	private static String areas(String name, JSONArray rows, Request req) throws JSONException {
		int width = Integer.parseInt(req.param("width")), height = Integer.parseInt(req.param("height"));
		StringBuilder html = new StringBuilder("<map name=\"" + name + "\">");
		for (int i = 0; i < rows.length(); i++) {
			JSONArray row = rows.getJSONArray(i);
			html.append("<area shape=\"rect\" coords=\"").append(width * i / rows.length()).append(",0,")
					.append(width * (i + 1) / rows.length()).append(",").append(height).append("\" alt=\"").append(row.get(0))
					.append("\" title=\"").append(row.get(0)).append(":").append(row.get(1)).append("\"/>");
		}
		return html.append("</map>").toString();
	}

	/** The report JSON for the values; its charts and maps are kept under their cache ids. */
	private JSONObject json(String rptid, JSONObject content, Map<String, String> values, String paramstr) throws JSONException {
		JSONObject report = PlatformServer.find(reports(), "rptid", rptid);
		String drilled = drilled(content);
		boolean drill = drilled != null && values.containsKey(drilled);
		JSONObject json = new JSONObject().put("attribute", new JSONObject().put("name", rptid).put("caption", report.optString("caption")));
		json.put("rptid", rptid).put("caption", report.optString("caption")).put("paramstr", paramstr).put("level", drill ? 2 : 1);
		if (drilled != null && !drill) {
			json.put("drill", drilled);
		}
		JSONArray params = new JSONArray();
		JSONArray declared = content.optJSONArray("params");
		for (int i = 0; declared != null && i < declared.length(); i++) {
			JSONObject param = declared.getJSONObject(i);
			params.put(new JSONObject().put("name", param.getString("name")).put("caption", param.optString("caption"))
					.put("value", values.get(param.getString("name"))).put("values", param.getJSONArray("values")));
		}
		JSONArray columns = drill ? content.getJSONArray("drill") : content.getJSONArray("columns");
		json.put("params", params).put("columns", columns).put("rows", table(content, columns, values));
		for (String kind : new String[] { "charts", "maps" }) {
			JSONArray items = new JSONArray();
			JSONArray declaredItems = content.optJSONArray(kind);
			for (int i = 0; declaredItems != null && i < declaredItems.length(); i++) {
				JSONObject item = declaredItems.getJSONObject(i);
				String cacheid = LoginArea.md5(rptid + "|" + item.getString("id") + "|" + paramstr);
				caches.put(cacheid, new Object[] { rptid, item, new HashMap<String, String>(values) });
				items.put(new JSONObject(item.toString()).put("cacheid", cacheid).put("isexcel", "png".equals(item.optString("format"))));
			}
			json.put(kind, items);
		}
		for (String kind : new String[] { "images", "chartditu", "containers" }) {
			JSONArray names = new JSONArray();
			JSONArray items = content.optJSONArray(kind);
			for (int i = 0; items != null && i < items.length(); i++) {
				names.put(items.getJSONObject(i).optString(kind.equals("containers") ? "name" : "src"));
			}
			json.put(kind, names);
		}
		return json;
	}

	/** "name=value;org_name=caption" for each parameter with a value, the drilled column last. */
	private static String paramstr(JSONObject content, Map<String, String> values) throws JSONException {
		StringBuilder str = new StringBuilder();
		JSONArray params = content.optJSONArray("params");
		for (int i = 0; params != null && i < params.length(); i++) {
			JSONObject param = params.getJSONObject(i);
			String value = values.get(param.getString("name"));
			if (value != null) {
				JSONObject v = PlatformServer.find(param.getJSONArray("values"), "v", value);
				str.append(str.length() > 0 ? ";" : "").append(param.getString("name")).append('=').append(value).append(";org_")
						.append(param.getString("name")).append('=').append(v.optString("c"));
			}
		}
		String drilled = drilled(content);
		if (drilled != null && values.containsKey(drilled)) {
			str.append(str.length() > 0 ? ";" : "").append(drilled).append('=').append(values.get(drilled)).append(";org_").append(drilled)
					.append('=').append(values.get(drilled));
		}
		return str.toString();
	}

	/**
	 * The content's rows that match every value given for one of their fields, grouped by the first
	 * column (in the order met), each other column summed: [[group, sum...]...].
	 */
	private static JSONArray table(JSONObject content, JSONArray columns, Map<String, String> values) throws JSONException {
		Map<String, long[]> groups = new LinkedHashMap<String, long[]>();
		JSONArray rows = content.optJSONArray("rows");
		for (int i = 0; rows != null && i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			boolean match = true;
			for (Map.Entry<String, String> value : values.entrySet()) {
				match &= !row.has(value.getKey()) || row.optString(value.getKey()).equals(value.getValue());
			}
			if (match) {
				String group = row.optString(name(columns, 0));
				long[] sums = groups.computeIfAbsent(group, g -> new long[columns.length()]);
				for (int c = 1; c < columns.length(); c++) {
					sums[c] += row.optLong(name(columns, c));
				}
			}
		}
		JSONArray table = new JSONArray();
		for (Map.Entry<String, long[]> group : groups.entrySet()) {
			JSONArray line = new JSONArray().put(group.getKey());
			for (int c = 1; c < columns.length(); c++) {
				line.put(group.getValue()[c]);
			}
			table.put(line);
		}
		return table;
	}

	/** A column's name: columns are {name, caption} objects or plain names. */
	private static String name(JSONArray columns, int i) throws JSONException {
		Object column = columns.get(i);
		return column instanceof JSONObject ? ((JSONObject) column).getString("name") : column.toString();
	}

	private static JSONArray columns(JSONObject item) throws JSONException {
		return item.getJSONArray("columns");
	}

	/** The column a drill filters on (the first column), or null when the report has no drill. */
	private static String drilled(JSONObject content) throws JSONException {
		return content.has("drill") ? name(content.getJSONArray("columns"), 0) : null;
	}

	/** A bar picture of the rows' first sums on white. */
	private static byte[] png(JSONArray rows, int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		long max = 1;
		for (int i = 0; i < rows.length(); i++) {
			max = Math.max(max, rows.getJSONArray(i).getLong(1));
		}
		g.setColor(new Color(0x1E6FBF));
		for (int i = 0; i < rows.length(); i++) {
			int bar = (int) (height * rows.getJSONArray(i).getLong(1) / max);
			g.fillRect(width * i / rows.length() + 2, height - bar, width / rows.length() - 4, bar);
		}
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/** Adds "key=image" lines as the named file, with the image files, leaving out the keys in held. */
	private static void options(JSONArray items, String key, String name, Map<String, byte[]> files, List<String> held)
			throws JSONException, IOException {
		StringBuilder lines = new StringBuilder();
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			if (held == null || !held.contains(item.getString(key))) {
				lines.append(item.getString(key)).append('=').append(item.getString("image")).append("\r\n");
				files.put(item.getString("image"), Files.readAllBytes(new File(BiArea.FILES, item.getString("image")).toPath()));
			}
		}
		if (lines.length() > 0) {
			files.put(name, lines.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static byte[] zip(Request req, Map<String, byte[]> files) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				zip.putNextEntry(new ZipEntry(file.getKey()));
				zip.write(file.getValue());
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static void header(Request req, String name, String value) {
		req.exchange.getResponseHeaders().set("X-ESEN-HEADER-" + name, value);
	}

	/** The user's last calculated values of the report, or else the parameters' defaults. */
	private Map<String, String> values(String user, String rptid, JSONObject content) throws JSONException {
		Map<String, String> values = calcs.get(user + "|" + rptid);
		if (values != null) {
			return values;
		}
		values = new LinkedHashMap<String, String>();
		JSONArray params = content.optJSONArray("params");
		for (int i = 0; params != null && i < params.length(); i++) {
			JSONObject param = params.getJSONObject(i);
			if (param.has("default")) {
				values.put(param.getString("name"), param.getString("default"));
			}
		}
		return values;
	}

	/** The user of the request's logged-in session; an error without one. */
	private static String user(Request req) {
		if (req.user() == null) {
			throw new IllegalStateException("no session");
		}
		return req.user();
	}

	/** The content of the report with the id; an error for an unknown report. */
	private JSONObject content(String rptid) throws JSONException {
		JSONObject report = PlatformServer.find(reports(), "rptid", rptid);
		if (report == null) {
			throw new IllegalArgumentException("no report " + rptid);
		}
		return report.optJSONObject("content") == null ? new JSONObject() : report.getJSONObject("content");
	}

	/** The reports of all portals. */
	private JSONArray reports() throws JSONException {
		JSONArray all = new JSONArray();
		JSONObject bi = server.data.optJSONObject("bi");
		JSONArray portals = bi == null ? null : bi.optJSONArray("portals");
		for (int i = 0; portals != null && i < portals.length(); i++) {
			JSONArray reports = portals.getJSONObject(i).optJSONArray("reports");
			for (int j = 0; reports != null && j < reports.length(); j++) {
				all.put(reports.get(j));
			}
		}
		return all;
	}

}
