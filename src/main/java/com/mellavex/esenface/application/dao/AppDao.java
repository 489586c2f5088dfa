/*
 * Keeps one SQLite table of app records keyed by aid, and maps its rows to AppEntity objects,
 * single values or menu maps. Each read checks that the table exists, initializes DatabaseManager
 * with a new DatabaseHelper, and opens the database. It then runs a rawQuery and closes the cursor
 * in an inner finally and the database in an outer finally. Failures are printed and logged, so a
 * read returns whatever it had gathered: null, an empty or partial list, or a default entity.
 * Writes hand SQL and positional parameters to DBHelper.addOrUpdate, and only addApp creates the
 * table first.
 */
package com.mellavex.esenface.application.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellavex.esenface.application.bean.AppEntity;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.dbhelper.DBHelper;
import com.mellavex.esenface.util.dbhelper.DatabaseHelper;
import com.mellavex.esenface.util.dbhelper.DatabaseManager;
import com.mellavex.esenface.util.util.DBUtil;
import com.mellavex.esenface.util.util.FileUtil;
import com.mellavex.esenface.util.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppDao {
	
	/**
	 * The other static strings are built from this name when the class initializes, while method
	 * SQL concatenates it at call time, so both only agree while it stays unchanged.
	 */
	public static String TAB_APP = "ta_application";
	/**
	 * Deletes every row but keeps the table and its sqlite_sequence entry, so ids keep counting up
	 * unless SET_DEFAULT is also run.
	 */
	public static String CLEAR_TAB_APP = "delete from " + TAB_APP;
	/**
	 * AUTOINCREMENT keeps the highest used id in sqlite_sequence; setting seq to 0 for the table
	 * name bound to ? makes the next inserted row get id 1 once the table is empty.
	 */
	public static String SET_DEFAULT = "update sqlite_sequence SET seq = 0 where name = ?";
	/**
	 * Only id has a declared type; the other columns are untyped, so each value keeps the storage
	 * class it was bound with, and filesize is later read with getDouble. IF NOT EXISTS makes a
	 * repeated create harmless.
	 */
	public static String CREATE_TAB_APP = "CREATE TABLE IF NOT EXISTS "
			+ TAB_APP
			+ "(id integer primary key autoincrement,aid,name,version,changetime,iconname,des,filesize,project,status,packagename,activityname)";
	
	public AppDao() {
	}
	
	/**
	 * 从数据库获取应用aid
	 * 
	 * @return
	 */
	public List<String> getAids() {
		// Returns an empty list when the table is missing or the query fails; since aid is not
		// declared unique, the list holds one entry per row, repeats included.
		List<String> list = new ArrayList<String>();
		String sql_selectAppTA = "select aid from " + TAB_APP;
		try {
			// Every access in this class repeats this call with a new DatabaseHelper before
			// getInstance, so none of them depends on an earlier caller having set the manager up.
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			String table = TAB_APP;
			// The existence check runs on the opened database here, so the outer finally still
			// closes it when the table is missing.
			if (DBUtil.tableIsExist(sqlitedb, table, false)) {
				Cursor cursor_app = sqlitedb.rawQuery(sql_selectAppTA, null);
				try {
					while (cursor_app.moveToNext()) {
						String aid = cursor_app.getString(cursor_app.getColumnIndex("aid"));
						list.add(aid);
					}
				} finally {
					cursor_app.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
		} finally {
			try {
				// Runs on every path, including a missing table or a failed query, so each
				// openDatabase above is matched by one close.
				DatabaseManager.getInstance().closeDatabase();
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
			}
		}
		return list;
		
	}
	/**
	 * 根据应用的id，获取相应应用的版本号
	 * @param aid
	 * @return
	 */
	public String getVersionByAid(String aid){
		// Stays null when the table is missing, no row has this aid, or the query fails; callers
		// cannot tell these cases apart.
		String version= null;
		if(! DBHelper.isTableExist(TAB_APP)){
			return version;
		}
		String sql_selectAppTA = "select version from " + TAB_APP+" where aid=?";
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			Cursor cursor_app = sqlitedb.rawQuery(sql_selectAppTA, new String[]{aid});
			try {
				// If several rows share the aid, the loop keeps the version of the last row the
				// cursor returns.
				while (cursor_app.moveToNext()) {
					version = cursor_app.getString(cursor_app.getColumnIndex("version"));
				}
			} finally {
				cursor_app.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
		} finally {
			try {
				DatabaseManager.getInstance().closeDatabase();
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
			}
		}
		return version;
	}
    /**
     * aid和态记录不存在，就插入数据，存在就更新数据
     *
     * @param app
     *            void
     */
    public void addApp(AppEntity app) {
	// Creating the table here lets the first stored app work on a fresh database; the update and
	// delete methods below rely on it already being there.
	if (!DBHelper.isTableExist(TAB_APP)) {
	    DBUtil.createTable(CREATE_TAB_APP, true, null);
	}
	doAddApp(app);

    }
    /**
     * 加入或更新应用信息数据
     * @param app void
     */
    public void doAddApp(AppEntity app) {
    	// Values are positional: the id of a stored row with the same aid is reused so that row is
    	// replaced, else null lets the autoincrement assign id. After the aid for that lookup, the
    	// eleven parameters
    	// must follow the column order of CREATE_TAB_APP exactly (aid, name, version, changetime,
    	// iconname, des, filesize, project, status, packagename, activityname). Adding a column
    	// means changing this list too.
    	String sql = "replace into " + TAB_APP + " values((select id from " + TAB_APP + " where aid=?),?,?,?,?,?,?,?,?,?,?,?)";
    	// The array has twelve entries because aid is bound twice, once for the subquery and once
    	// for the aid column. For example, the first call for aid "a1" finds no id, so a new id
    	// such as 1 is assigned. A later call for "a1" gets 1 back, and REPLACE rewrites row 1,
    	// overwriting all eleven columns, status included.
    	DBHelper.addOrUpdate(TAB_APP, sql, new Object[] {app.getAid(),app.getAid(),app.getName(),app.getVersion(),app.getChangeTime(),app.getIconName(),app.getDes(),app.getFileSize(),
    			app.getProject(),app.getStatus(),app.getPackageName(),app.getActicityName()});
    }
    
    /**
     * 根据appaid，获取应用状态
     * @param aid
     * @return
     */
    public String getStatusByAid(String aid) {
    	// Returning before opening the database means no DatabaseManager work is done when the
    	// table has never been created.
    	if(!DBHelper.isTableExist(TAB_APP)){
    		return null;
    	}
    	String status = null;

    	String sql_selectAppTA = "select status from " + TAB_APP+" where aid=?";
    	try {
    		DatabaseManager.initializeInstance(new DatabaseHelper());
    		SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
    		Cursor cursor_app = sqlitedb.rawQuery(sql_selectAppTA, new String[]{aid});
    		try {
    			while (cursor_app.moveToNext()) {
    				// With duplicate aids the last row's status wins, as in the other single-value
    				// lookups.
    				status = cursor_app.getString(cursor_app.getColumnIndex("status"));
    			}
    		} finally {
    			cursor_app.close();
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
    	} finally {
    		try {
    			DatabaseManager.getInstance().closeDatabase();
    		} catch (Exception e) {
    			e.printStackTrace();
    			LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
    		}
    	}
    	return status;
    }
    
    /**
     * 更新应用的版本、更新时间、图标、描述和文件大小
     *
     * @param appObj
     *            void
     */
    public void updateApp(AppEntity appObj) {
        // Only these five columns change; name, project, status, packagename and activityname keep
        // their stored values. When no row has the aid, nothing is changed and no row is inserted.
        String sql = "update " + TAB_APP + " set version=?,changetime=?,iconname=?,des=?,filesize=? where aid=?";
    	DBHelper.addOrUpdate(TAB_APP, sql, new Object[]{appObj.getVersion(),appObj.getChangeTime(),appObj.getIconName(),appObj.getDes(),appObj.getFileSize(),appObj.getAid()});
    }
    
    /**
     * 更新app状态
     *
     * @param aid
     * @param status
     *            void
     */
    public void updateStatusByAid(String aid, String status) {
        String sql = "update " + TAB_APP + " set status=? where aid=?";
    	// The array order must match the placeholders: status for set, then aid for where.
    	DBHelper.addOrUpdate(TAB_APP, sql, new String[]{status,aid});
    }
    
    
    /**
     * 更新应用的版本号
     *
     * @param version
     * @param appaid
     *            void
     */
    public void updateVersionByAid(String version, String appaid) {
        // The version comes first and the aid second, matching the set and where placeholders in
        // that order.
        String sql = "update " + TAB_APP + " set version=? where aid=?";
    	DBHelper.addOrUpdate(TAB_APP, sql, new String[]{version,appaid});
    }

    /**
     * 根据应用id更新应用信息
     * @param appEntity
     * @param appaid
     *            void
     */
    public void updateAppByAid(AppEntity appEntity, String appaid) {
        // Seven columns are rewritten; status, packagename and activityname stay as stored, so
        // this does not reset an app's status.
        String sql = "update " + TAB_APP + " set name=?,version=?,changetime=?,iconname=?,des=?,filesize=?,project=? where aid=?";
    	DBHelper.addOrUpdate(TAB_APP, sql, new Object[]{appEntity.getName(), appEntity.getVersion(),appEntity.getChangeTime(),appEntity.getIconName(),appEntity.getDes(),appEntity.getFileSize(),appEntity.getProject(),appEntity.getAid()});
    }
    
    /**
     * 根据appaid, 获取应用名称
     * @param appaid
     * @return
     */
    public String getAppNameByAid(String appaid) {
    	// Returns null for a missing table, an unknown aid or a failed query, like the other
    	// single-value getters.
    	if(!DBHelper.isTableExist(TAB_APP)){
    		return null;
    	}
    	String name = null;
    	
    	String sql_selectAppTA = "select name from " + TAB_APP+" where aid=?";
    	try {
    		DatabaseManager.initializeInstance(new DatabaseHelper());
    		SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
    		Cursor cursor_app = sqlitedb.rawQuery(sql_selectAppTA, new String[]{appaid});
    		try {
    			while (cursor_app.moveToNext()) {
    				// If the aid has several rows, the name from the last one is returned.
    				name = cursor_app.getString(cursor_app.getColumnIndex("name"));
    			}
    		} finally {
    			cursor_app.close();
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
    	} finally {
    		try {
    			DatabaseManager.getInstance().closeDatabase();
    		} catch (Exception e) {
    			e.printStackTrace();
    			LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
    		}
    	}
    	return name;
    }
    
	/**
	 * 通过包名，查询应用信息
	 * @param packgename
	 * @return
	 */
	public AppEntity getAppEntityByPackgename(String packgename) {
		// The result is never null. On a missing table, no match or an error, callers get this
		// default-constructed entity, so they must check its fields rather than test for null.
		AppEntity appObj = new AppEntity();
		if (!DBHelper.isTableExist(TAB_APP)) {
			return appObj;
		}
		String sql_selectAppTA = "select * from " + TAB_APP+" where packagename=?";
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			Cursor cursor = sqlitedb.rawQuery(sql_selectAppTA, new String[]{packgename});
			try {
				// Each matching row overwrites every field, so with several rows for one package
				// the entity describes the last of them.
				while (cursor.moveToNext()) {
					appObj.setAid(cursor.getString(cursor.getColumnIndex("aid")));
					appObj.setActicityName(cursor.getString(cursor.getColumnIndex("activityname")));
					appObj.setChangeTime(cursor.getString(cursor.getColumnIndex("changetime")));
					appObj.setName(cursor.getString(cursor.getColumnIndex("name")));
					appObj.setVersion(cursor.getString(cursor.getColumnIndex("version")));
					appObj.setIconName(cursor.getString(cursor.getColumnIndex("iconname")));
					appObj.setStatus(cursor.getString(cursor.getColumnIndex("status")));
					appObj.setDes(cursor.getString(cursor.getColumnIndex("des")));
					appObj.setFileSize(cursor.getDouble(cursor.getColumnIndex("filesize")));
					appObj.setProject(cursor.getString(cursor.getColumnIndex("project")));
					// The argument is stored instead of reading the column; the query only matched
					// rows whose packagename equals it.
					appObj.setPackageName(packgename);
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
		}  finally {
			try {
				DatabaseManager.getInstance().closeDatabase();
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
			}
		}
		return appObj;
	}
	/**
	 * 通过应用id，查询应用信息
	 * @param aid
	 * @return
	 */
	public AppEntity getAppEntityByAid(String aid){
		// Same contract as the package lookup: a miss or failure yields the blank entity created
		// here, never null.
		AppEntity appObj = new AppEntity();
		if (!DBHelper.isTableExist(TAB_APP)) {
			return appObj;
		}
		String sql_selectAppTA = "select * from " + TAB_APP+" where aid=?";
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			Cursor cursor = sqlitedb.rawQuery(sql_selectAppTA, new String[]{aid});
			try {
				while (cursor.moveToNext()) {
					appObj.setAid(cursor.getString(cursor.getColumnIndex("aid")));
					appObj.setActicityName(cursor.getString(cursor.getColumnIndex("activityname")));
					appObj.setChangeTime(cursor.getString(cursor.getColumnIndex("changetime")));
					appObj.setName(cursor.getString(cursor.getColumnIndex("name")));
					appObj.setVersion(cursor.getString(cursor.getColumnIndex("version")));
					appObj.setIconName(cursor.getString(cursor.getColumnIndex("iconname")));
					appObj.setStatus(cursor.getString(cursor.getColumnIndex("status")));
					appObj.setDes(cursor.getString(cursor.getColumnIndex("des")));
					appObj.setFileSize(cursor.getDouble(cursor.getColumnIndex("filesize")));
					appObj.setProject(cursor.getString(cursor.getColumnIndex("project")));
					// Unlike the package lookup, the package name is read from the row, since only
					// the aid was given.
					appObj.setPackageName(cursor.getString(cursor.getColumnIndex("packagename")));
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
		}  finally {
			try {
				DatabaseManager.getInstance().closeDatabase();
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
			}
		}
		return appObj;
	}
    
    /**
     * 删除应用
     * @param aid  应用Id
     * void
     */
    public void deleteAppByAid(String aid){
    	// Deletes every row with this aid and does nothing when none matches; the table must
    	// already exist.
    	String sql = "delete from " + TAB_APP + " where aid = ?";
    	DBHelper.addOrUpdate(TAB_APP, sql, new String[]{aid});
    }
    
    
    /**
     * 查询本地的应用信息
     *
     * @return List
     */
    public List<Object> getAppList() {
	// The table is checked twice, once through DBHelper before opening and once through DBUtil on
	// the open database, and a missing table gives an empty list either way.
	List<Object> list = new ArrayList<Object>();
	if (!DBHelper.isTableExist(TAB_APP)) {
	    return list;
	}
	try {
	    DatabaseManager.initializeInstance(new DatabaseHelper());
	    SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
	    String table = TAB_APP;
	    if (DBUtil.tableIsExist(sqlitedb, table, false)) {
		Cursor cursor = sqlitedb.rawQuery("select * from " + table, null);
		try {
		    while (cursor.moveToNext()) {
			// Only name, icon, status, package, activity and file path are filled; aid, version,
			// des, filesize and project keep the entity's defaults.
			AppEntity appobj = new AppEntity();
			String iconname = cursor.getString(cursor.getColumnIndex("iconname"));
			String packagename = cursor.getString(cursor.getColumnIndex("packagename"));
			appobj.setName(cursor.getString(cursor.getColumnIndex("name")));
			appobj.setIconName(iconname);
			appobj.setStatus(cursor.getString(cursor.getColumnIndex("status")));
			appobj.setPackageName(packagename);
			appobj.setActicityName(cursor.getString(cursor.getColumnIndex("activityname")));
			FileUtil fileUtil = new FileUtil();
			// "app" is appended directly to getSDPATH() with no separator added. A null
			// packagename or iconname becomes the text "null" in the path, since Java string
			// concatenation turns null into "null".
			String app_iconpath = fileUtil.getSDPATH() + "app" + File.separator + packagename + File.separator + iconname;
			appobj.setFilePath(app_iconpath);
			list.add(appobj);
		    }
		} finally {
		    cursor.close();
		}
	    }
	} catch (Exception e) {
		e.printStackTrace();
		LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
	}  finally {
	    try {
		DatabaseManager.getInstance().closeDatabase();
	    } catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
		}
	}
	return list;
    }

    /**
     * 获取本地应用的列表
     *
     * @param meumList
     *            void
     */
    public void getListApp(ArrayList<HashMap<String, Object>> meumList) {
	// Appends to the caller's list without clearing it and returns nothing; a missing table leaves
	// the list untouched.
	Cursor cursor = null;
	String sql_selectAppTA = "select * from " + TAB_APP;
	if (!DBHelper.isTableExist(TAB_APP)) {
	    return;
	}
	try {
	    DatabaseManager.initializeInstance(new DatabaseHelper());
	    SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
	    cursor = sqlitedb.rawQuery(sql_selectAppTA, null);
	    try {
		while (cursor.moveToNext()) {
		    String name = cursor.getString(cursor.getColumnIndex("name"));
		    String iconname = cursor.getString(cursor.getColumnIndex("iconname"));
		    String status = cursor.getString(cursor.getColumnIndex("status"));
		    String packagename = cursor.getString(cursor.getColumnIndex("packagename"));
		    String activityname = cursor.getString(cursor.getColumnIndex("activityname"));
		    HashMap<String, Object> map = new HashMap<String, Object>();
		    /**
		     * 菜单项Map：菜单名称、状态、图片绝对路径、包名和Activity名
		     */
		    map.put("ItemText", name);
		    FileUtil fileUtil = new FileUtil();
		    String app_iconpath = fileUtil.getSDPATH() + "app" + File.separator + packagename + File.separator + iconname;
		    map.put("status", status);
		    map.put("ItemImage", app_iconpath);
		    map.put("packageName", packagename);
		    map.put("activityName", activityname);
		    // Maps already added stay in the caller's list if a later row throws, so a failure can
		    // leave a partial menu.
		    meumList.add(map);
		}
	    } finally {
		cursor.close();
	    }
	} catch (Exception e) {
		e.printStackTrace();
		LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
	}  finally {
	    try {
		DatabaseManager.getInstance().closeDatabase();
	    } catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
	        }
	}
    }

    /**
     * 获取正确的应用列表
     *
     * @return List
     */
    public List<Map<String, Object>> getLocalListApp() {
	// Each item pairs a full AppEntity under "appobj" with its icon path under "app_iconpath"; a
	// missing table or a failure returns what was collected.
	List<Map<String, Object>> applicationlist = new ArrayList<Map<String, Object>>();
	if (!DBHelper.isTableExist(TAB_APP)) {
	    return applicationlist;
	}
	
	try {
	    DatabaseManager.initializeInstance(new DatabaseHelper());
	    SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
	    String table = TAB_APP;
	    // Unlike getAppList, there is no second existence check on the opened database; a query
	    // failure is caught below and returns the list gathered so far.
	    Cursor cursor = sqlitedb.rawQuery("select * from " + table, null);
	    try {
		
		while (cursor.moveToNext()) {
		    Map<String, Object> listItem = new HashMap<String, Object>();
		    String name = cursor.getString(cursor.getColumnIndex("name"));
		    String aid = cursor.getString(cursor.getColumnIndex("aid"));
		    String changTime = cursor.getString(cursor.getColumnIndex("changetime"));
		    String version = cursor.getString(cursor.getColumnIndex("version"));
		    String des = cursor.getString(cursor.getColumnIndex("des"));
		    double fileSize = cursor.getDouble(cursor.getColumnIndex("filesize"));
		    String iconname = cursor.getString(cursor.getColumnIndex("iconname"));
		    String project = cursor.getString(cursor.getColumnIndex("project"));
		    String status = cursor.getString(cursor.getColumnIndex("status"));
		    String packagename = cursor.getString(cursor.getColumnIndex("packagename"));
		    String activityname = cursor.getString(cursor.getColumnIndex("activityname"));
		    // The arguments follow the constructor's parameter order, which differs from the
		    // table's column order, with des last here. Status has no constructor parameter and is
		    // set on the next line.
		    AppEntity appEntity = new AppEntity(aid,name,version,changTime,iconname,fileSize,project,packagename,activityname,des);
		    appEntity.setStatus(status);
		    /**
			 * 列表项Map,存了两个数据 1:应用对象;2:图标绝对路径
			 */
		    listItem.put("appobj", appEntity);
		    FileUtil fileUtil =new FileUtil();
		    // The path is built the same way as in getAppList and getListApp, so all three agree
		    // on where an icon file is expected.
		    String app_iconpath = fileUtil.getSDPATH() + "app" + File.separator + packagename + File.separator + iconname;
		    listItem.put("app_iconpath", app_iconpath);
		    applicationlist.add(listItem);
		}
	    } finally {
		cursor.close();
	    }
	} catch (Exception e) {
		e.printStackTrace();
		LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
	}   finally {
	    try {
		DatabaseManager.getInstance().closeDatabase();
	    } catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
		}
	}
	return applicationlist;
    }
    
}
