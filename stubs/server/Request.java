/*
 * Stand-in for the company's platform server: one request as the handlers see it (form fields
 * from the query string and the UTF-8 form body, and the session named by the JSESSIONID cookie).
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Request {
	private static final SecureRandom RANDOM = new SecureRandom();

	final PlatformServer server;
	final HttpExchange exchange;
	private final Map<String, String> params = new HashMap<String, String>();
	private Session session;

	Request(PlatformServer server, HttpExchange exchange) throws IOException {
		this.server = server;
		this.exchange = exchange;
		parse(exchange.getRequestURI().getRawQuery());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
			parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		}
		List<String> cookies = exchange.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String cookie : header.split(";")) {
					String[] kv = cookie.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals("JSESSIONID")) {
						session = server.sessions.get(kv[1]);
					}
				}
			}
		}
	}

	private void parse(String form) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	/** A form field, or null when the request has none. */
	String param(String name) {
		return params.get(name);
	}

	/** The user of the request's logged-in session, or null. */
	String user() {
		return session != null && session.loggedIn ? session.userId : null;
	}

	/** The live session named by the request's JSESSIONID cookie, or null. */
	Session session() {
		return session;
	}

	/** Creates a session for the user and sets it as the reply's only cookie. */
	Session startSession(String userId, String uuid) {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		StringBuilder id = new StringBuilder();
		for (byte b : bytes) {
			id.append(String.format("%02X", b));
		}
		session = new Session(id.toString(), userId, uuid);
		server.sessions.put(session.id, session);
		exchange.getResponseHeaders().set("Set-Cookie", "JSESSIONID=" + session.id + "; Path=/");
		return session;
	}

	/** Ends the request's session; false when it had none. */
	boolean endSession() {
		if (session == null) {
			return false;
		}
		server.sessions.remove(session.id);
		session = null;
		return true;
	}
}
