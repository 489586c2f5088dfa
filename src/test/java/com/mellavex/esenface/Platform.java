/*
 * Starts an in-process PlatformServer over a JSON data file on a port the OS chooses, and logs the
 * app in to it through the app's own DAO and login helper. A test constructs one, calls login in
 * its setup and stop in its teardown. The app's static Constants then hold the session that later
 * screens use.
 */
package com.mellavex.esenface;

import java.io.File;

import org.robolectric.RuntimeEnvironment;

import com.mellavex.esenface.login.LoginUtilHelper;
import com.mellavex.esenface.personalsetting.server.dao.ServerDao;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.Util;

import server.PlatformServer;

/**
 * The platform server's replacement, started in-process on a free port, and a login to it through the app's own
 * classes: the server is stored as the default one, then logged in to as the start does.
 */
public class Platform {
	public final PlatformServer server;
	public final String url;

	public Platform() throws Exception {
		// The path is relative, so tests must run from the project root.
		this(new File("stubs/server/data.json"));
	}

	public Platform(File data) throws Exception {
		// Port 0 lets the OS choose a free port; getPort reports the one it chose, so url always
		// points at this instance and always ends in "/".
		server = PlatformServer.start(0, data);
		url = "http://127.0.0.1:" + server.getPort() + "/";
	}

	/** Stores this server with the user as the default server, as adding a server does. */
	public String store(String userId, String password) throws Exception {
		ServerDao dao = new ServerDao();
		dao.createServerTable();
		// The id depends only on url and user, so the same server and user always give the same
		// id.
		String serverId = Util.generateIdWithMd5Hash(url + userId);
		// The row is added as not default; the next line then makes it the default, which is what
		// getLoginInfo reads.
		dao.addServer(serverId, "test", url, userId, userId, Util.enctryptPw(password), Constants.notDefaltServer, "");
		dao.setDefaultServer(serverId);
		return serverId;
	}

	/** Stores the server, then logs in with the default server as the app's start does; gives the login code. */
	public int login(String userId, String password) throws Exception {
		store(userId, password);
		// Reads the default server stored just above, so store has to run first.
		LoginUtilHelper.getLoginInfo();
		int code = LoginUtilHelper.requestConnect(RuntimeEnvironment.getApplication());
		// Constants.isLogin is set from the returned code alone, so a failed login leaves it
		// false.
		Constants.isLogin = code == LoginUtilHelper.LOGIN_SUCCESS;
		return code;
	}

	public void stop() {
		server.stop();
	}
}
