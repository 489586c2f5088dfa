/*
 * Stand-in for the company's platform server: a small HTTP server (JDK com.sun.net.httpserver, no
 * framework) that answers the app's requests to {server}esmain/... from data loaded out of a JSON
 * file and kept in memory with the sessions.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usage: java -cp <classes>:<org.json> server.PlatformServer [port] [data file]
 * (defaults 8080 and stubs/server/data.json), or from /work/main:
 * mvn -q compile exec:java -Dexec.mainClass=server.PlatformServer -Dexec.args="8080 stubs/server/data.json"
 * then type http://127.0.0.1:8080/ as the server address in the app.
 * Tests: PlatformServer s = PlatformServer.start(0, file); ... s.getPort() ... s.stop();
 *
 * Each area registers its handlers with on(path, act, handler); a request is routed by its path
 * and its "act" (or "action") field, or by its path alone when no handler is registered for that act.
 * Requests are handled one at a time on the server's own thread, so handlers need no locking.
 */
public class PlatformServer {
	/** The path of the app's main endpoint. */
	public static final String MOBILE = "/esmain/mobileplatform.do";

	public interface Handler {
		/** Returns the reply body: text (sent as UTF-8) or bytes; null passes the request on to the handler registered before. */
		Object handle(Request req) throws Exception;
	}

	private final HttpServer http;
	/** The whole data file, one key per area (users, orgs, devices, ...), changed in place. */
	final JSONObject data;
	final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, Handler> handlers = new HashMap<String, Handler>();

	private PlatformServer(int port, JSONObject data) throws IOException {
		this.data = data;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::serve);
		new LoginArea(this);
		new BiArea(this);
		new ReportArea(this);
		new SettingsArea(this);
		new ForumArea(this);
		new AppStoreArea(this);
		new BulletinArea(this);
		new LogArea(this);
		new ContactArea(this);
		new MessageArea(this);
	}

	public static PlatformServer start(int port, File data) throws IOException {
		try (InputStream in = new FileInputStream(data)) {
			return start(port, in);
		}
	}

	public static PlatformServer start(int port, InputStream data) throws IOException {
		JSONObject json;
		try {
			json = new JSONObject(new String(data.readAllBytes(), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException("bad data file: " + e.getMessage(), e);
		}
		PlatformServer server = new PlatformServer(port, json);
		server.http.start();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The data as the clients' posts have changed it. */
	public JSONObject data() {
		return data;
	}

	/** Registers a handler; act null takes every request to the path. A request the new handler answers null goes to the one before. */
	void on(String path, String act, Handler handler) {
		String key = act == null ? path : path + "#" + act;
		Handler before = handlers.get(key);
		handlers.put(key, before == null ? handler : req -> {
			Object reply = handler.handle(req);
			return reply != null ? reply : before.handle(req);
		});
	}

	/** The list of one area in the data, created empty when the file has none. */
	JSONArray area(String name) {
		JSONArray list = data.optJSONArray(name);
		if (list == null) {
			list = new JSONArray();
			try {
				data.put(name, list);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return list;
	}

	/** The first item of an area whose field equals value, or null. */
	JSONObject find(String area, String field, String value) {
		return find(area(area), field, value);
	}

	/** One list of an area's object in the data (e.g. forum's topics), created empty when the data has none. */
	JSONArray part(String area, String name) {
		try {
			JSONObject object = data.optJSONObject(area);
			if (object == null) {
				object = new JSONObject();
				data.put(area, object);
			}
			JSONArray list = object.optJSONArray(name);
			if (list == null) {
				list = new JSONArray();
				object.put(name, list);
			}
			return list;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The first item of the list whose field equals value, or null. */
	static JSONObject find(JSONArray list, String field, String value) {
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			if (item != null && value != null && value.equals(item.optString(field, null))) {
				return item;
			}
		}
		return null;
	}

	private void serve(HttpExchange exchange) throws IOException {
		int status = 200;
		Object reply;
		try {
			Request req = new Request(this, exchange);
			String path = exchange.getRequestURI().getPath();
			// The BI paths name the operation "action" rather than "act".
			String act = req.param("act") != null ? req.param("act") : req.param("action");
			Handler handler = handlers.get(path + "#" + act);
			if (handler == null) {
				handler = handlers.get(path);
			}
			if (handler == null) {
				status = 404;
				reply = "unknown request: " + path + " act=" + req.param("act");
			} else {
				reply = handler.handle(req);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			reply = String.valueOf(e);
		}
		byte[] body = reply instanceof byte[] ? (byte[]) reply : String.valueOf(reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "application/octet-stream" : "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File file = new File(args.length > 1 ? args[1] : "stubs/server/data.json");
		PlatformServer server = start(port, file);
		System.out.println("Platform server at http://127.0.0.1:" + server.getPort() + "/ with " + file);
	}
}
