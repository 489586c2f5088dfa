/*
 * Stores server entries in the SQLite table ta_server and reads them back as Server beans. Every
 * public method follows the same pattern: initialise DatabaseManager with a new DatabaseHelper,
 * open the database, run SQL from the string constants with ? placeholders, then close any cursor
 * and call closeDatabase in finally. Exceptions thrown inside the try blocks are printed and
 * logged through LogUtil rather than rethrown. Callers therefore see failures only as null, zero,
 * false, an empty list or an unchanged table. The default row is the one whose islogin equals
 * Constants.isDefaltServer; some methods select rows by that flag, others by the id or serverId
 * held in Constants fields.
 */
package com.mellavex.esenface.personalsetting.server.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.personalsetting.server.bean.Server;
import com.mellavex.esenface.util.constants.ConfConst;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.dbhelper.DatabaseHelper;
import com.mellavex.esenface.util.dbhelper.DatabaseManager;
import com.mellavex.esenface.util.util.DBUtil;
import com.mellavex.esenface.util.util.Util;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerDao {

	/**
	 * Passed to DBUtil when checking whether the table is empty or exists; the CREATE and query
	 * strings spell the table name out literally, so changing this alone would not rename the
	 * table.
	 */
	public static String SERVER_TABLE_NAME = "ta_server";

	/**
	 * Only id has a declared type; the other columns have none, so SQLite stores whatever is
	 * bound, which here is always a String. Column order serverid..version is the order
	 * INSERT_SERVER's eight placeholders must follow.
	 */
	public static String CREATE_SERVERTA = 
			"create table if not exists ta_server" +
			"(id integer primary key autoincrement,"+
			"serverid," +
			"servername," +
			"serverurl," +
			"userid," +
			"username," +
			"userpw," +
			"islogin," +
			"version)";

	/**
	 * Callers bind Constants.isDefaltServer, so this returns every row currently flagged as
	 * default.
	 */
	public String SELECT_DEFAULT_SERVER = "select * from ta_server where islogin = ?";
	
	public String SELECT_SERVER_BY_SERVERURL = "select * from ta_server where serverurl=?";
	
	public String SELECT_SERVER_BY_SERVERID = "select * from ta_server where serverid=?";
	
	public String UPDATE_SERVER_BY_SERVERID = "update ta_server set islogin= ?  where serverid = ?";
	
	/**
	 * Binding null for id lets SQLite assign the next key; the remaining eight values must be
	 * given in table column order, with islogin seventh and version last.
	 */
	public String INSERT_SERVER = "insert into ta_server values(null,?,?,?,?,?,?,?,?)";
	
	public String SELECT_SERVER = "select * from ta_server";
	
	/**
	 * Parameter order is servername, serverurl, userid, username, userpw, serverid, then id;
	 * updateDefServerInfo binds its Constants fields in exactly this order.
	 */
	public String UPDATE_SERVER_BY_ID = 
			"update ta_server set " +
			"servername=?," +
			"serverurl=?," +
			"userid=?," +
			"username=?," +
			"userpw=?," +
			"serverid = ? where id=?";
	
	public String UPDATE_DEFSERVER_BY_ID =
			"update ta_server set islogin = ?  where id=?";
	
	public String UPDATE_DEFSERVER_BY_SERVERID =
			"update ta_server set islogin = ?  where serverid=?";
	
	/**
	 * Has no WHERE clause, so it rewrites islogin on every row in the table.
	 */
	public String UPDATE_DEFAULT_SERVER =
			"update ta_server set islogin = ?"; 
	
	public String DELETE_SERVER_BY_ID = "delete from ta_server where id  = ?";
	
	/**
	 * Because id is declared integer primary key, SQLite makes it the rowid, so this returns the
	 * id column of rows with that serverid.
	 */
	public String SELECT_ID_BY_SERVERID = "select rowid from ta_server where serverid  = ?";
	
	/**
	 * 默认增加一个预置服务
	 */
	public void addYSServerToTable() {
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			String serverAddr = ConfConst.YS_URL;
			String serverName = ConfConst.YS_SERVERNAME;
			String userName = ConfConst.YS_USERNAME;
			// The password is encrypted first and then replaced by an empty string below when none
			// is configured, so the table never holds the encrypted form of an empty password.
			String pwd = Util.enctryptPw(ConfConst.YS_USEPW);
			// 未配置密码时，不保存密码到数据库中
			if(Util.isNullOrEmpty(ConfConst.YS_USEPW)) {
				pwd = "";
			}
			// serverId stays empty unless a user id is configured; then it is the MD5-based id of
			// address and user concatenated, e.g. address "A" and user "B" hash the string "AB". A
			// NoSuchAlgorithmException is swallowed and leaves serverId empty.
			String serverId = "";
			String userId = ConfConst.YS_USERID;
			if(Util.isNullOrEmpty(ConfConst.YS_USERID)){
				userId = "";
			}else{
				try {
					serverId = Util.generateIdWithMd5Hash(serverAddr+userId);
				} catch (NoSuchAlgorithmException e) {
				}
			}
			// The preset row is inserted already flagged as the default server.
			String islogin = Constants.isDefaltServer;
			// Version is stored as an empty string for the preset row.
			sqlitedb.execSQL(INSERT_SERVER, new String[]{serverId,serverName,serverAddr,userId,userName,pwd,islogin,""});
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}finally{
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	

	/**
	 * 创建服务配置表
	 */
	public void createServerTable(){
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			// "if not exists" makes repeated calls leave an existing table and its rows untouched.
			sqlitedb.execSQL(CREATE_SERVERTA);
			// addYSServerToTable opens and closes its own handle through DatabaseManager. The
			// preset row is added only when the table holds no rows and a preset is configured.
			if(DBUtil.isTableBlank(sqlitedb, SERVER_TABLE_NAME, false) && !Util.isNullOrEmpty(ConfConst.YS_URL)){
				//如果表中为空且配置了预置服务，则插入预置服务地址
				addYSServerToTable();
			}			
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}finally{
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * 获取默认服务
	 * @return 默认服务，不存在或不唯一时为null
	 */
	public Server getDefaultServer(){
		Server serMember = null;
		Cursor cursor = null;
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			cursor = sqlitedb.rawQuery(SELECT_DEFAULT_SERVER, new String[]{Constants.isDefaltServer});
			// A row is built only when exactly one row is flagged default; zero or several flagged
			// rows both leave the result null, so the loop below runs at most once.
			if (cursor.getCount() == 1) {
				while (cursor.moveToNext()) {
					serMember = new Server();
					// id is read as an int and stored as a String, the same form other methods
					// bind back into "where id=?". The version column is not copied here, unlike
					// getServerByServerId.
					serMember.setId(Integer.toString(cursor.getInt(cursor.getColumnIndex("id"))));
					serMember.setUserPw(cursor.getString(cursor.getColumnIndex("userpw")));
					serMember.setUserId(cursor.getString(cursor.getColumnIndex("userid")));
					serMember.setUserName(cursor.getString(cursor.getColumnIndex("username")));
					serMember.setServerName(cursor.getString(cursor.getColumnIndex("servername")));
					serMember.setServerUrl(cursor.getString(cursor.getColumnIndex("serverurl")));
					serMember.setServerId(cursor.getString(cursor.getColumnIndex("serverid")));
					serMember.setIslogin(cursor.getString(cursor.getColumnIndex("islogin")));
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}finally{
			if(cursor != null){
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
		return serMember;
	}

	/**
	 * 获取保存的服务列表
	 * @param serverListTmp
	 */
	public void getServerListFromTA(List<Object> serverListTmp) {
		// The list is cleared before the query, so a failed read leaves it empty or holding the
		// rows read so far.
		serverListTmp.clear();
		Cursor cursor = null;
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			cursor = sqlitedb.rawQuery(SELECT_SERVER, null);

			// Entries are added as Object; callers must cast them back to Server. Version is not
			// copied into these beans.
			while (cursor.moveToNext()) {
				Server sermember = new Server();
				sermember.setId(Integer.toString(cursor.getInt(cursor.getColumnIndex("id"))));
				sermember.setUserPw(cursor.getString(cursor.getColumnIndex("userpw")));
				sermember.setUserId(cursor.getString(cursor.getColumnIndex("userid")));
				sermember.setUserName(cursor.getString(cursor.getColumnIndex("username")));
				sermember.setServerName(cursor.getString(cursor.getColumnIndex("servername")));
				sermember.setServerUrl(cursor.getString(cursor.getColumnIndex("serverurl")));
				sermember.setIslogin(cursor.getString(cursor.getColumnIndex("islogin")));
				String serverId = cursor.getString(cursor.getColumnIndex("serverid"));
				sermember.setServerId(serverId);
				serverListTmp.add(sermember);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}finally{
			if(cursor != null){
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	/**
	 * 删除一个服务
	 * @param clickedServer_Id
	 */
	public void deleteServerById(String clickedServer_Id) {
		Cursor deletecursor = null;
		
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			deletecursor = sqlitedb.rawQuery(SELECT_SERVER, null);
			// Deletes by the primary key id, not by serverid; an id that matches no row changes
			// nothing and raises no error.
			sqlitedb.execSQL(DELETE_SERVER_BY_ID, new String[] { clickedServer_Id });
		} catch (Exception e1) {
			e1.printStackTrace();
			LogUtil.addExceptionLog(e1.getMessage(), Util.getStackTrace(e1));
		}finally{
			if(deletecursor != null){
				deletecursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}

	}
	
	/**
	 * 获取服务个数
	 * @return 服务个数
	 */
	public Long getServerCount(){
		Long count = (long) 0;
		Cursor cursor = null;
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			String sql = "select count(*) from ta_server";
			cursor = sqlitedb.rawQuery(sql, null);
			// count(*) always yields exactly one row, so moveToFirst lands on it; if anything
			// throws, the method returns 0.
			cursor.moveToFirst();
			count = cursor.getLong(0);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}finally{
			if(cursor != null){
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
		return count;
	}
	
	/**
	 * 显示默认服务信息
	 */
	public Server showDefServerInfo() {
		Server server = null;
		Cursor cursor = null;
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			// The row is chosen by the serverId held in Constants, not by the islogin flag, so the
			// result follows that in-memory value even if the table's flag points elsewhere.
			String serverid = Constants.serverId;
			cursor = sqlitedb.rawQuery(SELECT_SERVER_BY_SERVERID, new String[] {serverid});

			if (cursor.getCount() == 0) {
				//如果cursor为空说明该默认服务异常，不能显示默认服务信息
			}else{
				// If several rows share the serverId, the last one wins. Only url, user id, name
				// and password are set; other fields keep whatever a new Server holds.
				while (cursor.moveToNext()) {
					server = new Server();
					server.setServerUrl(cursor.getString(cursor.getColumnIndex("serverurl")));
					server.setUserId(cursor.getString(cursor.getColumnIndex("userid")));
					server.setServerName(cursor.getString(cursor.getColumnIndex("servername")));
					server.setUserPw(cursor.getString(cursor.getColumnIndex("userpw")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}finally{
			if(cursor != null){
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
		return server;
	}
	
	/**
	 * 设置默认服务
	 * @param id
	 */
	public void setDefServer(String id){
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			// Clears the flag on the row named by Constants.id, then sets it on the given id, in
			// that order. If id equals Constants.id the second statement restores the flag, so
			// that row stays default. Rows other than these two keep their flag.
			sqlitedb.execSQL(UPDATE_DEFSERVER_BY_ID,
					new String[]{Constants.notDefaltServer,Constants.id});
			sqlitedb.execSQL(UPDATE_DEFSERVER_BY_ID,
					new String[]{Constants.isDefaltServer,id});
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}finally{
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	/**
	 * 设置默认服务2
	 * @param serverId
	 */
	public void setDefaultServer(String serverId){
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			// Both updates commit together; if the second throws, endTransaction runs without
			// setTransactionSuccessful and the clearing of all flags is rolled back.
			sqlitedb.beginTransaction(); // 添加事务
			try {
				// Every row is cleared first, so afterwards only rows with the given serverId are
				// default. If none match, the commit still happens and no row is default.
				sqlitedb.execSQL(UPDATE_DEFAULT_SERVER, new String[] { Constants.notDefaltServer });
				sqlitedb.execSQL(UPDATE_DEFSERVER_BY_SERVERID, new String[] { Constants.isDefaltServer, serverId });
				sqlitedb.setTransactionSuccessful();
			} finally {
				sqlitedb.endTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}finally{
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * 将所有服务都更新为非默认服务，防止多默认
	 */
	public void clearDefServer() {
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			// Leaves every row non-default; getDefaultServer and getDefaultServerVersion then
			// return null until a row is flagged again.
			sqlitedb.execSQL(UPDATE_DEFAULT_SERVER,
					new String[]{Constants.notDefaltServer});	
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}finally{
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	/**
	 * 更新默认服务信息到服务表
	 */
	public void updateDefServerInfo() {
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			// The row is picked by Constants.id and all new values come from Constants fields, so
			// those must already hold the edited server before this call.
			sqlitedb.execSQL(UPDATE_SERVER_BY_ID,
					new String[] { Constants.serverName,
									Constants.serverUrl,
									Constants.userId,
									Constants.userName,
									Constants.userPw,
									Constants.serverId,Constants.id });
			// Reached only when the update did not throw, even if it matched no row.
			Util.setGesturePwd("");//替换了默认服务，清空手势密码
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}finally{
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	/**
	 * 添加服务，同一服务地址下同一用户不能重复添加
	 * @param serverId	服务id
	 * @param sAddr	服务地址
	 * @param usrid	用户id
	 * @param usrpwd	用户密码
	 * @return	isSuccessAdd 是否添加成功，id 新增服务的rowid
	 */
	public Map<String,Object> addServer(String serverId,String sName,String sAddr,String usrid,
			String username,String usrpwd,String islogin, String version){
		Map<String,Object> ret = new HashMap<String, Object>();
		
		Boolean isSuccess = false;
		Boolean isRepeat = false;
		String id = "";
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			//判断是否重复添加，注意不能允许同一服务同一用户重复添加
			Cursor cursor = sqlitedb.rawQuery(SELECT_SERVER_BY_SERVERURL, new String[]{sAddr});
			try {
				if (cursor.getCount() != 0) {
					while (cursor.moveToNext()) {
						String userid = cursor.getString(cursor.getColumnIndex("userid"));
						// usrid is the receiver, so a null stored userid simply compares unequal.
						if (usrid.equals(userid)) {
							isRepeat = true;
							isSuccess = false;
							break;
						}
					}
				}
			} finally {
				cursor.close();
			}
			
			//插入服务
			Cursor c = sqlitedb.rawQuery(SELECT_ID_BY_SERVERID, new String[]{serverId});
			try {
				if (!isRepeat) {
					sqlitedb.execSQL(INSERT_SERVER,
							new String[] { serverId, sName, sAddr, usrid, username,usrpwd, islogin, version});
					while(c.moveToNext()) {
						id = Integer.toString(c.getInt(0));
					}
					isSuccess = true;
				}
			} finally {
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}finally{
			DatabaseManager.getInstance().closeDatabase();
		}
	
		// The map always holds both keys: "isSuccessAdd" as a Boolean and "id" as a String, false
		// and "" on refusal or error.
		ret.put("isSuccessAdd", isSuccess);
		ret.put("id", id);
		return ret;
	}
	
	/**
	 * 添加服务表
	 * @param server
	 * @return 是否添加成功
	 */
	public boolean addServer(Server server) {
		// Starts true and turns false only when an exception is caught; this overload does no
		// duplicate check, unlike the one above.
		boolean isSuccess = true;
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			// The table is created here when missing, so this insert can run without
			// createServerTable having been called first.
			boolean isExist = DBUtil.tableIsExist(sqlitedb,SERVER_TABLE_NAME,false);
			if(!isExist){
				DBUtil.createTable(CREATE_SERVERTA,false,sqlitedb);
			}
			sqlitedb.execSQL(INSERT_SERVER,new String[]{server.getServerId(),server.getServerName(), 
					server.getServerUrl(),server.getUserId(), server.getUserName(),server.getUserPw(), 
					server.getIslogin(),server.getVersion()});
		} catch (Exception e) {
			isSuccess = false;
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}finally{
			DatabaseManager.getInstance().closeDatabase();
		}

		return isSuccess;
	}
	
	/**
	 * 根据服务id查询Server对象 serverId唯一，不关心是否默认服务 查询用户密码
	 * @param serverId
	 * @return 查到的服务，没有则为null
	 */
	public Server getServerByServerId(String serverId){
		Server serMember = null;
		Cursor cursor = null;
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			cursor = sqlitedb.rawQuery(SELECT_SERVER_BY_SERVERID, new String[] {serverId});
			if (cursor.getCount() == 0) {
				//cursor空的话说明服务异常，不提示
			}else{
				// If several rows share the serverId, the last one wins. Unlike getDefaultServer,
				// version is copied too.
				while (cursor.moveToNext()) {
					serMember = new Server();
					serMember.setId(Integer.toString(cursor.getInt(cursor.getColumnIndex("id"))));
					serMember.setUserPw(cursor.getString(cursor.getColumnIndex("userpw")));
					serMember.setUserId(cursor.getString(cursor.getColumnIndex("userid")));
					serMember.setUserName(cursor.getString(cursor.getColumnIndex("username")));
					serMember.setServerName(cursor.getString(cursor.getColumnIndex("servername")));
					serMember.setServerUrl(cursor.getString(cursor.getColumnIndex("serverurl")));
					serMember.setServerId(cursor.getString(cursor.getColumnIndex("serverid")));
					serMember.setIslogin(cursor.getString(cursor.getColumnIndex("islogin")));
					serMember.setVersion(cursor.getString(cursor.getColumnIndex("version")));
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}finally{
			if(cursor != null){
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
		
		return serMember;
	}
	
	/**
	 * 替换服务和用户名
	 * @param server
	 * @return 是否替换成功
	 */
	public Boolean updateServer(Server server){
		Boolean isSuccess = false;
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			// REPLACE matches on the primary key id, so it deletes the existing row and inserts a
			// new one. islogin and version are read from the existing row first, so a replaced
			// default row keeps its default flag and version.
			String sql = "replace into ta_server( servername , serverurl ,userid,username,userpw,serverid,islogin,version,id )" +
					" VALUES (?,?,?,?,?,?,(select islogin from ta_server where id = ?),(select version from ta_server where id = ?),? )";
			// server.getId() is bound three times: once for each subquery and once for the id
			// column. If no row has that id, both subqueries yield null and a new row with that id
			// is inserted with null islogin and version.
			sqlitedb.execSQL(sql,new String[]{server.getServerName(),server.getServerUrl(), 
					server.getUserId(),server.getUserName(),server.getUserPw(), 
					server.getServerId(),server.getId(),server.getId(),server.getId()});
			// Only reached when execSQL did not throw.
			isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}finally{
			DatabaseManager.getInstance().closeDatabase();
		}
		return isSuccess;
	}
	
	/**
	 * 获取默认服务的版本
	 * @return	String 版本代码
	 */
	public String getDefaultServerVersion() {
		String serverVerison = null;
		String SELECT_DEFAULT_SERVER_VERSION = "select version from ta_server where islogin = ?";
		Cursor cursor = null;
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			cursor = sqlitedb.rawQuery(SELECT_DEFAULT_SERVER_VERSION, new String[] { Constants.isDefaltServer });
			// The same one-row rule as getDefaultServer applies: zero or several flagged rows give
			// null.
			if (cursor.getCount() == 1) {
				while (cursor.moveToNext()) {
					serverVerison = cursor.getString(cursor.getColumnIndex("version"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}

		return serverVerison;
	}
	
	/**
	 * 更新默认服务的版本
	 * @param serverVersion
	 */
	public void updateDefServerVersion(String serverVersion){
		String updateDefaultServerVerisonSql = "update ta_server set version = ? where islogin = ?";
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			// Updates every row flagged default, so if several are flagged they all get the same
			// version.
			sqlitedb.execSQL(updateDefaultServerVerisonSql, new String[] { serverVersion, Constants.isDefaltServer });
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	/**
	 * 更新默认服务的名称
	 */
	public void updateDefServerName(String serverName) {
		// Like the version update, this renames every row whose islogin equals the default value,
		// not one row by id.
		String updateDefaultServerVerisonSql = "update ta_server set servername = ? where islogin = ?";
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			sqlitedb.execSQL(updateDefaultServerVerisonSql, new String[] { serverName, Constants.isDefaltServer });
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
}
