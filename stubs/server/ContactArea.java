/*
 * Stand-in for the company's platform server: the directory on esmain/mobileplatorg.do
 * (act=exportuserAndorg), from the data's users and orgs. Other areas add their acts on the same
 * path with server.on(ContactArea.ORG, act, handler).
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactArea {
	/** The path of the app's organisation endpoint ("plat-org", not "platform"). */
	public static final String ORG = "/esmain/mobileplatorg.do";

	private final PlatformServer server;

	ContactArea(PlatformServer server) {
		this.server = server;
		server.on(ORG, "exportuserAndorg", this::export);
	}

	/**
	 * The whole directory as ContactHelper reads it: {"user":[{id, caption, email, tel, orgid}],
	 * "org":[{id, caption, parentid}]}, top-level orgs with parentid "--". An empty reply without a
	 * logged-in session (the client then keeps what it has).
	 */
	private String export(Request req) throws JSONException {
		if (req.user() == null) {
			return "";
		}
		JSONArray users = new JSONArray();
		JSONArray list = server.area("users");
		for (int i = 0; i < list.length(); i++) {
			JSONObject user = list.getJSONObject(i);
			JSONObject u = new JSONObject();
			u.put("id", user.optString("id"));
			u.put("caption", user.optString("name"));
			u.put("email", user.optString("email"));
			u.put("tel", user.optString("phone"));
			u.put("orgid", user.optString("org"));
			users.put(u);
		}
		JSONArray orgs = new JSONArray();
		list = server.area("orgs");
		for (int i = 0; i < list.length(); i++) {
			JSONObject org = list.getJSONObject(i);
			JSONObject o = new JSONObject();
			o.put("id", org.optString("id"));
			o.put("caption", org.optString("name"));
			o.put("parentid", org.optString("parent"));
			orgs.put(o);
		}
		JSONObject reply = new JSONObject();
		reply.put("user", users);
		reply.put("org", orgs);
		return reply.toString();
	}
}
