/*
 * Keeps a contact directory of people and organizations in two SQLite tables whose names end in
 * Constants.serverId, and reads them back as Person and Organization beans or as map rows for
 * lists. Every public method except path initializes DatabaseManager with a new DatabaseHelper,
 * opens the database, runs its statements, and calls closeDatabase in a finally block.
 * createContactTA empties and creates the tables, insertDataBatch fills them, and the readers
 * query by user id, parent organization id or keyword. getPath climbs parentid links through the
 * recursive path method to build a "-"-joined chain of organization captions. Most exceptions are
 * caught, so callers get whatever was built before the failure.
 */
package com.mellavex.esenface.contacts.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellavex.esenface.contacts.bean.Organization;
import com.mellavex.esenface.contacts.bean.Person;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.dbhelper.DatabaseHelper;
import com.mellavex.esenface.util.dbhelper.DatabaseManager;
import com.mellavex.esenface.util.util.DBUtil;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 联系人DAO
 * */
public class ContactDao {
	public  List<Map<String, Object>> userListItems = new ArrayList<Map<String, Object>>();
	/**
	 * Appending Constants.serverId to the table names keeps each server's contacts in their own
	 * pair of tables; every SQL string below is built from these two names.
	 */
	private String ta_contactuser = "ta_contactuser"+Constants.serverId;
	private String ta_contactorg = "ta_contactorg"+Constants.serverId;
	/**
	 * Apart from id, the columns have no declared type, so SQLite keeps each value as it was
	 * bound; insertDataBatch binds them all as strings.
	 */
	private String CREATE_TA_USER = "CREATE TABLE IF NOT EXISTS "+ta_contactuser+"(id integer primary key autoincrement,userid,caption,email,tel,orgid)";
	private String CREATE_TA_ORG = "CREATE TABLE IF NOT EXISTS "+ta_contactorg+"(id integer primary key autoincrement,orgid ,caption,parentid)";
	/**
	 * The null fills the autoincrement id. The five placeholders follow the column order userid,
	 * caption, email, tel, orgid, and the bind array in insertDataBatch must use the same order.
	 */
	private String INSERT_USER = "insert into "+ta_contactuser+" values(null,?,?,?,?,?)";
	private String INSERT_ORG = "insert into "+ta_contactorg+" values(null,?,?,?)";
	public String SELECT_USER = "select * from "+ta_contactuser;
	public String SELECT_ORG = "select * from "+ta_contactorg;
	/**
	 * SELECT_PATHUP returns an organization's parent id and SELECT_PATHORG returns an
	 * organization's caption; path alternates between the two to walk up the tree.
	 */
	public String SELECT_PATHUP = "select parentid from "+ta_contactorg+" where orgid=?";
	/**
	 * QueryFromTA binds the same %text% pattern to both placeholders, so a match on either the
	 * user id or the caption returns the row.
	 */
	public String SELECT_USER_KEY = "select * from "+ta_contactuser+" where (userid like ? or caption like ?)";
	public String SELECT_USERINFO = "select * from "+ta_contactuser+" where userid = ?";
	public String SELECT_PATHORG = "select caption from "+ta_contactorg+" where orgid=?";
	//查询
	public String SELECT_ORG_ORGID = "select * from "+ta_contactorg+" where parentid =?";
	public String SELECT_ORG_BY_ORGID= "select * from "+ta_contactorg+" where orgid =?";
	public String SELECT_USER_ORGID = "select * from "+ta_contactuser+"  where orgid=?";
	public String UPDATE_USER = "update "+ta_contactuser+" set tel=?,email=? where userid = ?";
	
	/**
	 * Builds the Person for userid and, when datas is non-null, replaces its contents with
	 * title/content rows for a detail view.
	 */
	public Person getPersonInfo(String userid,List<Map<String, Object>> datas){
		if(datas!=null) datas.clear();
		Person p = new Person();
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			Cursor cursor = sqlitedb.rawQuery(SELECT_USERINFO, new String[]{userid});
			try{
				p.setUserId(userid);
				String email = "";
				String tel = "";
				// The admin caption is set before the loop, so a stored row for "admin" would
				// overwrite it.
				if("admin".equals(userid)){//admin为虚拟用户，不在数据库中
					p.setCaption("超级管理员");
				}
				// If several rows share the userid, the last row's values are the ones kept.
				while (cursor.moveToNext()) {
					p.setCaption(cursor.getString(cursor.getColumnIndex("caption")));
					email = cursor.getString(cursor.getColumnIndex("email"));
					p.setEmail(email);
					tel = cursor.getString(cursor.getColumnIndex("tel"));
					p.setTel(tel);
					p.setType("user");
					p.setRedcaption("");
					p.setOrgId(cursor.getString(cursor.getColumnIndex("orgid")));
				}
				// When no row matches, tel and email stay "". Each contents[i] is paired with
				// Constants.CONTACT_INFOTITLE[i], so the titles are expected in the order user id,
				// tel, email.
				String[] contents = new String[]{userid,tel,email};
				if(datas!=null){
					for(int i = 0;i<Constants.CONTACT_INFOTITLE.length;i++){
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("title", Constants.CONTACT_INFOTITLE[i]);
						item.put("content", contents[i]);
						datas.add(item);
					}
				}
			}finally{
				cursor.close();
			}
		}catch(Exception exx){
			exx.printStackTrace();
			LogUtil.addExceptionLog(exx.getMessage(), Util.getStackTrace(exx));
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return p;
	}
	/**
	 * Does the same lookup without building display rows. For an unknown id other than admin, the
	 * returned Person has no userId set, whereas getPersonInfo always sets one.
	 */
	public Person getPersonInfoByUserId(String uid){
		Person p = new Person();
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			Cursor cursor = sqlitedb.rawQuery(SELECT_USERINFO, new String[]{uid});
			try{
				if("admin".equals(uid)){//admin为虚拟用户，不在数据库中
					p.setUserId(uid);
					p.setCaption("超级管理员");
				}
					
				while (cursor.moveToNext()) {
					p.setUserId(uid);
					p.setCaption(cursor.getString(cursor.getColumnIndex("caption")));
					p.setEmail(cursor.getString(cursor.getColumnIndex("email")));
					p.setTel(cursor.getString(cursor.getColumnIndex("tel")));
					p.setType("user");
					p.setRedcaption("");
					p.setOrgId(cursor.getString(cursor.getColumnIndex("orgid")));
				}
			}finally{
				cursor.close();
			}
		}catch(Exception exx){
			exx.printStackTrace();
			LogUtil.addExceptionLog(exx.getMessage(), Util.getStackTrace(exx));
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return p;
	}
	/**重新建立一张表*/
	public void createContactTA(){
		// Each table is cleared before its CREATE IF NOT EXISTS runs, so a later insertDataBatch
		// starts from empty tables.
		SQLiteDatabase sqlitedb = null;
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			sqlitedb = DatabaseManager.getInstance().openDatabase();
			//清理表
			DBUtil.clearTableData(ta_contactuser, false, sqlitedb);
			sqlitedb.execSQL(CREATE_TA_USER);
			DBUtil.clearTableData(ta_contactorg, false, sqlitedb);
			sqlitedb.execSQL(CREATE_TA_ORG);
		}catch(Exception exx){
			exx.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	/**向数据库中批量插入数据
	 * @param type Constants.CONTACT_PERSON为人员，其他为机构
	 * 
	 * */
	public void insertDataBatch(List<Object> datalist,String type){
		SQLiteDatabase sqlitedb = null;
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			sqlitedb = DatabaseManager.getInstance().openDatabase();
			// The batch runs inside one transaction. If any cast or insert throws,
			// setTransactionSuccessful is skipped and endTransaction rolls back every row in the
			// batch.
			sqlitedb.beginTransaction();
			try {
				 // type decides how every element is cast. With CONTACT_PERSON all elements must
				 // be Person; with any other value they must be Organization. One mismatched
				 // element throws ClassCastException and the batch rolls back.
				 if(Constants.CONTACT_PERSON.equals(type)){
					 for(int i=0;i<datalist.size();i++){
						 Person p = (Person)datalist.get(i);
						 sqlitedb.execSQL(INSERT_USER,
								 new String[]{p.getUserId(),p.getCaption(),p.getEmail(),p.getTel(),p.getOrgId()});
					 }
						 
				 }else{
					 for(int i=0;i<datalist.size();i++){
						 Organization o = (Organization)datalist.get(i);
						 sqlitedb.execSQL(INSERT_ORG,
								 new String[]{o.getOrgId(),o.getCaption(),o.getParentId()});
					 }
					 
				 }
				sqlitedb.setTransactionSuccessful();
			}catch(Exception ex){ex.printStackTrace();}
			finally{
				sqlitedb.endTransaction();
			}
		}catch(Exception ex){ex.printStackTrace();} 
		finally{
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	public List<Object> getPersonFromTA(){
		List<Object> datas = new ArrayList<Object>();
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			Cursor cursor = null;
			try{
				// If reading fails partway, the empty outer catch keeps the Persons already added,
				// and they are still sorted and returned.
				cursor= sqlitedb.rawQuery(SELECT_USER, null);
				while (cursor.moveToNext()) {
					Person p = new Person();
					p.setBtn(false);
					p.setType("user");
					p.setRedcaption("");
					p.setCaption(cursor.getString(cursor.getColumnIndex("caption")));
					p.setEmail(cursor.getString(cursor.getColumnIndex("email")));
					p.setTel(cursor.getString(cursor.getColumnIndex("tel")));
					p.setOrgId(cursor.getString(cursor.getColumnIndex("orgid")));
					p.setUserId(cursor.getString(cursor.getColumnIndex("userid")));
					datas.add(p);
				}
			}finally{
				cursor.close();
			}
		}catch(Exception exx){
			//返回已读取的数据
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		// Sorting runs after the database is closed and outside the try, so an exception thrown
		// while sorting reaches the caller.
		sortlist(datas,Constants.CONTACT_PERSON);
		return datas;
	}
	public List<Object> getOrgFromTA(){
		List<Object> datas = new ArrayList<Object>();
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			Cursor cursor = null;
			try{
				cursor= sqlitedb.rawQuery(SELECT_ORG, null);
				while (cursor.moveToNext()) {
					Organization org = new Organization();
					org.setCaption(cursor.getString(cursor.getColumnIndex("caption")));
					org.setOrgId(cursor.getString(cursor.getColumnIndex("orgid")));
					// Organizations get btn true and people get btn false; the parent id is not
					// loaded here.
					org.setBtn(true);
					org.setType("org");
					datas.add(org);
				}
			}finally{
				cursor.close();
			}
		}catch(Exception exx){
			//返回已读取的数据
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		sortlist(datas,Constants.CONTACT_ORG);
		return datas;
	}
	
	 /** 集合按名称排序 */
	private void sortlist(List<Object> templist,final String type){
		// Orders the list by caption with String.compareTo, which compares UTF-16 code units
		// rather than locale rules, so "B" sorts before "a". type must match the element class. A
		// null caption makes compareTo throw out of the caller.
		Collections.sort(templist, new Comparator<Object>() {
			@Override
			public int compare(Object entry1, Object entry2) {
				String map1value = "";
				String map2value = "";
				if(Constants.CONTACT_PERSON.equals(type)){
					map1value = ((Person)entry1).getCaption();
					map2value = ((Person)entry2).getCaption();
				}else{
					map1value = ((Organization)entry1).getCaption();
					map2value = ((Organization)entry2).getCaption();
				}
				
                return map1value.compareTo(map2value);
            }
        });
	}
	/**获取同一级机构下的用户
	 * @param parentOrg 父级机构的id
	 * */
	public List<Object> getUsersByOrgID(String parentOrg){
		List<Object> users = new ArrayList<Object>();
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			Cursor cursor = null;
			try {
				cursor = sqlitedb.rawQuery(SELECT_USER_ORGID, new String[]{parentOrg});
					while (cursor.moveToNext()) {
						Person p = new Person();
						p.setBtn(false);
						p.setCaption(cursor.getString(cursor.getColumnIndex("caption")));
						p.setEmail(cursor.getString(cursor.getColumnIndex("email")));
						p.setTel(cursor.getString(cursor.getColumnIndex("tel")));
						// The orgId comes from the argument rather than the column; the two are
						// equal because the query filters on it.
						p.setOrgId(parentOrg);
						p.setUserId(cursor.getString(cursor.getColumnIndex("userid")));
						p.setType("user");
						p.setRedcaption("");
						users.add(p);
					}
			}catch(Exception ex){ex.printStackTrace();}
			finally{ cursor.close();}
		}catch(Exception ex){ex.printStackTrace();
			}finally{
			DatabaseManager.getInstance().closeDatabase();}
		return users;
	}
	/**同一机构下的下级机构*/
	public List<Object> getOrgByParentID(String parentOrg){
		List<Object> orgs =  new ArrayList<Object>();
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			Cursor cursor = null;
			try {
				cursor = sqlitedb.rawQuery(SELECT_ORG_ORGID, new String[]{parentOrg});
					while (cursor.moveToNext()) {
						Organization org = new Organization();
						org.setCaption(cursor.getString(cursor.getColumnIndex("caption")));
						org.setOrgId(cursor.getString(cursor.getColumnIndex("orgid")));
						org.setBtn(true);
						org.setType("org");
						org.setParentId(parentOrg);
						orgs.add(org);
					}
			}catch(Exception ex){ex.printStackTrace();
				}finally{ cursor.close();}
		}catch(Exception ex){ex.printStackTrace();
			}finally{
				DatabaseManager.getInstance().closeDatabase();}
		return orgs;
	}
	
	/**返回机构下的下级机构和用户的全集*/
	public void setDBToListForListUserAndOrg(List<Map<String, Object>> datalist,String orgID){
		// The list is cleared first, then child organizations are added, followed by the
		// organization's users, each in query order and unsorted. Note that "nobtn" is false for
		// organizations and true for users, the reverse of the btn flag on the beans.
		datalist.clear();
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			Cursor cursor = null;
			//把机构添加进来
			 cursor = sqlitedb.rawQuery(SELECT_ORG_ORGID, new String[]{orgID});
			while (cursor.moveToNext()) {
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("caption", cursor.getString(cursor.getColumnIndex("caption")));
				item.put("id", cursor.getString(cursor.getColumnIndex("orgid")));
				item.put("type", "org");
				item.put("nobtn", false);
				datalist.add(item);
			}
			// The first cursor is closed before the variable is reused for the user query.
			cursor.close();
			//把人添加进来
			cursor = sqlitedb.rawQuery(SELECT_USER_ORGID, new String[]{orgID});
			while (cursor.moveToNext()) {
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("caption", cursor.getString(cursor.getColumnIndex("caption")));
				item.put("id", cursor.getString(cursor.getColumnIndex("userid")));
				item.put("type", "user");
				item.put("nobtn", true);
				datalist.add(item);
			}
			cursor.close();	
		}catch(Exception exx){
			exx.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	/**联系人查询*/
	public List<Object> QueryFromTA(String querytxt){
		List<Object> datas = new ArrayList<Object>();
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			Cursor cursor = null;
			try{
				// Empty text lists every user. Otherwise the LIKE pattern matches the text
				// anywhere in the userid or caption. Null text throws here, and the method returns
				// an empty list.
				if(querytxt.length()>0){
					cursor= sqlitedb.rawQuery(SELECT_USER_KEY, new String[]{"%"+querytxt+"%","%"+querytxt+"%"});
				}else{
					cursor= sqlitedb.rawQuery(SELECT_USER, null);
				}
				
				if(cursor!=null){
					while (cursor.moveToNext()) {
						Person p = new Person();
						p.setBtn(false);
						p.setType("user");
						p.setCaption(cursor.getString(cursor.getColumnIndex("caption")));
						p.setEmail(cursor.getString(cursor.getColumnIndex("email")));
						p.setTel(cursor.getString(cursor.getColumnIndex("tel")));
						p.setOrgId(cursor.getString(cursor.getColumnIndex("orgid")));
						p.setUserId(cursor.getString(cursor.getColumnIndex("userid")));
						String str = cursor.getString(cursor.getColumnIndex("caption"));
						//高亮匹配的关键字
						str = str.replace(querytxt, "<font color='red'>"+querytxt+"</font>");
						p.setRedcaption(str);
						datas.add(p);
					}
				}
			}finally{
				cursor.close();
			}
		}catch(Exception exx){
			//返回已读取的数据
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return datas;
	}
	/**编辑个人信息*/
	public void editPersonalInfo(String tel,String email,String userid){
		SQLiteDatabase sqlitedb = null;
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			sqlitedb = DatabaseManager.getInstance().openDatabase();
			// Updates every row with this userid; if no row matches, nothing changes and no error
			// is raised.
			sqlitedb.execSQL(UPDATE_USER, new String[]{tel,email,userid});
		} catch(Exception exx){
			exx.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	/**获取机构路径*/
	public CharSequence getPath(String orgid){
		// Takes the organization's own caption, then path appends the captions of its ancestors,
		// and the list is reversed so the root comes first. Example: C has parent B, B has parent
		// A, and A has parent "--". path yields [C, B, A], which becomes "A-B-C". An unknown orgid
		// yields "".
		String pa = "";
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			List<String> path = new ArrayList<String>();
			Cursor cursor = sqlitedb.rawQuery(SELECT_PATHORG, new String[]{orgid});
			if(cursor.moveToNext()){
				path.add(cursor.getString(0));
			} 
			if(cursor!=null) cursor.close();
			path(sqlitedb,path,orgid);
			Collections.reverse(path);
			for(int m = 0;m<path.size();m++){
				if(m == 0){
					pa = path.get(m);
				}else{
					pa += "-"+path.get(m);
				}
			}
		} catch(Exception exx){
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return pa;
	}
	/**递归获取机构路径*/
	public void path(SQLiteDatabase sqlitedb,List<String> path,String upid){
		// Adds the caption of upid's parent and then recurses on that parent. The recursion stops
		// when the parent id is "--" or when either lookup finds no row. The caller opens and
		// closes sqlitedb.
		try {
				Cursor cursor = sqlitedb.rawQuery(SELECT_PATHUP, new String[]{upid});
				String parenid = "",caption = "";
				if(cursor.moveToNext()){
					parenid = cursor.getString(cursor.getColumnIndex("parentid"));
					cursor.close();
					cursor = sqlitedb.rawQuery(SELECT_PATHORG, new String[]{parenid});
					if(cursor.moveToNext()){
						caption = cursor.getString(0);
						cursor.close();
						path.add(caption);
						// The root's caption is added before this check, so recursion ends only
						// after the topmost organization's name is in the list.
						if(!parenid.equalsIgnoreCase("--")){
							path(sqlitedb,path,parenid);
						}
					}else{
						if(cursor!=null) cursor.close();
					}
				}else{
					if(cursor!=null) cursor.close();
				}
			} catch(Exception e){
				e.printStackTrace();
			}
	}
	
	/**根据机构ID 返回机构信息*/
	public Organization getOrgById(String orgid){
		// Returns null when no row has this orgid; if several rows match, the last row's values
		// are kept.
		Organization org = null;
		try {
			DatabaseManager.initializeInstance(new DatabaseHelper());
			SQLiteDatabase sqlitedb = DatabaseManager.getInstance().openDatabase();
			
			Cursor cursor = null;
			try {
				cursor = sqlitedb.rawQuery(SELECT_ORG_BY_ORGID, new String[]{orgid});
					while (cursor.moveToNext()) {
						org = new Organization();
						org.setOrgId(orgid);
						org.setCaption(cursor.getString(cursor.getColumnIndex("caption")));
						org.setOrgId(cursor.getString(cursor.getColumnIndex("orgid")));
						org.setBtn(true);
						org.setType("org");
						org.setParentId(cursor.getString(cursor.getColumnIndex("parentid")));
					}
			}catch(Exception ex){ex.printStackTrace();}
			finally{ cursor.close();}
		}catch(Exception ex){ex.printStackTrace();}
		finally{DatabaseManager.getInstance().closeDatabase();}
		return org;
	}
}
