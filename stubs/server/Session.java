/*
 * Stand-in for the company's platform server: a session, named by the JSESSIONID cookie.
 */
package server;

public class Session {
	final String id;
	final String userId;
	/** The device the user logged in from (the login's uuid field). */
	final String uuid;
	/** True once the login succeeded (code 1); a session for a device still to be registered is not. */
	boolean loggedIn;

	Session(String id, String userId, String uuid) {
		this.id = id;
		this.userId = userId;
		this.uuid = uuid;
	}
}
