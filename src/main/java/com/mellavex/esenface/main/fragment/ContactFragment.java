/*
 * Shows the contacts tab as one list built by showData from ContactDao: top-level departments
 * first, then persons. When online, and when the last refresh was over ten minutes ago or never
 * happened, a background thread fetches contacts from the server while the local data is shown
 * right away. Taps go by position: row 0 opens personal info, rows 1 to orgCount open an
 * OrgFragment for that department, and later rows open a contact's detail screen. The search box
 * opens a SearchFragment in the same container.
 */
package com.mellavex.esenface.main.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellavex.esenface.R;
import com.mellavex.esenface.contacts.activity.ContactInfoActivity;
import com.mellavex.esenface.contacts.adapter.UserListViewAdapter;
import com.mellavex.esenface.contacts.bean.Organization;
import com.mellavex.esenface.contacts.bean.Person;
import com.mellavex.esenface.contacts.dao.ContactDao;
import com.mellavex.esenface.contacts.fragment.OrgFragment;
import com.mellavex.esenface.contacts.fragment.SearchFragment;
import com.mellavex.esenface.contacts.util.ContactHelper;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.personalsetting.personalinfo.PersonalInfoActivity;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.NoDoubleClickListener;
import com.mellavex.esenface.util.util.NoDoubleItemClickListener;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ContactFragment extends Fragment{

	//联系人
	private List<Object> personList = new ArrayList<Object>();//人员列表
	private List<Object> orglist = new ArrayList<Object>();//部门列表
	/**
	 * Holds the departments followed by the persons, the order the click listener relies on when
	 * it maps a position back to an entry.
	 */
	private List<Object> dataList = new ArrayList<Object>();//数据列表
	private UserListViewAdapter useradapter;
	/**
	 * Count of leading department rows in dataList, used to tell department rows from person rows.
	 */
	private int orgCount=0;
	private TextView searchtv;
	private long contactpresstime;
	private SharedPreferences sharedPreferences;
	private Context context;//全局变量
	private ListView user_lv;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.addLogItemToMap(LogUtil.ES_CONTACT_IO, "进入联系人");
		context = this.getActivity();
		// 初始化布局
		View view = (View) inflater.inflate(R.layout.tab_contacts, container, false);
        searchtv = (TextView) view.findViewById(R.id.contacts_searchtextview);
        searchtv.setOnClickListener(querylistener);
        
        //联系人列表
        user_lv = (ListView) view.findViewById(R.id.contacts);
        user_lv.setOnItemClickListener(useritemOnClick);
        
        sharedPreferences = context.getSharedPreferences("login",Context.MODE_PRIVATE);
     
        // The key is prefixed by the server id, so each server keeps its own refresh time; 0 means
        // no refresh is recorded.
        contactpresstime=sharedPreferences.getLong(Constants.serverId+"contactpresstime", 0);
        long contacttime=System.currentTimeMillis()-contactpresstime;
        if(Constants.isNetConnect==true){
            // 600000 ms is ten minutes; e.g. a refresh 11 minutes ago, or none recorded, triggers
            // a server fetch.
            if(contacttime>600000||contactpresstime==0){
            	//通信录联机取数
            	Util.showProgressDialog(context, "", "加载中,请等待...");
        		ContactHelper ch = new ContactHelper();
        		new Thread(ch.getContactRunnable()).start();//从服务器获取数据
        		// Shows the local data without waiting for the fetch thread.
        		showData();//获取数据并显示
            }else{
                showData();//获取数据并显示            	
            }
        }else{
        		showData();
        }
        // The loading dialog is closed right after the local data is shown, whether or not a fetch
        // is still running.
        Util.dismissProgressDialog();
        return view;
	}
    
    /**
	 * 显示TAB联系人内容
	 */
	public void showData(){
		ContactDao contactdao = new ContactDao();
		
		personList = contactdao.getPersonFromTA();//获取联系人 
		// "--" is used as the parent id of top-level departments, and the same value is passed on
		// as subpid when drilling down.
		orglist = contactdao.getOrgByParentID("--");//获取最外层部门名称
		dataList.clear();
		if (orglist!=null&&orglist.size()>0) {
			dataList.addAll(orglist);
			// orgCount is only updated when departments exist; the adapter receives it to lay out
			// the rows.
			orgCount=orglist.size();
		}
		
		if (personList!=null&&personList.size()>0) {
			dataList.addAll(personList);
		}
		
		setListViewData();
	}

	private void setListViewData() {
			// 关闭progessbar
			Util.dismissProgressDialog();
			// Marks the tab as showing the top level; drilling into a department sets it to
			// "search".
			Constants.contactflag="index";
			useradapter = new UserListViewAdapter(context, dataList, orgCount);
			user_lv.setAdapter(useradapter);
			
			//搜索框中写入内容
			searchtv.setText("搜索"+personList.size()+"位联系人");
			
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LogUtil.addLogItemToTable(LogUtil.ES_CONTACT_IO);
	}

   /**
	 * 跳转到搜索界面
	 */
	public View.OnClickListener querylistener = new NoDoubleClickListener(){
		@Override
		public void onNoDoubleClick(View v) {
			// Swaps the shared frame_container for a SearchFragment told, through the "contact"
			// flag, that it was opened from contacts.
			FragmentTransaction ft = ContactFragment.this.getActivity().getFragmentManager().beginTransaction();
			SearchFragment searchtab = new SearchFragment();
			Bundle bundle = new Bundle();
			bundle.putString("flag","contact");
			searchtab.setArguments(bundle);
			ft.replace(R.id.frame_container, searchtab);
			ft.commit();
		}
	};

	
	/**
	 * 跳转到个人信息、部门或联系人详细界面
	 */
	public NoDoubleItemClickListener useritemOnClick=new NoDoubleItemClickListener(){
		@Override
		public void onNoDoubleItemClick(AdapterView<?> arg0, View arg1,
				int position, long arg3) {
			// Row 0 is personal info, so any other row maps to dataList[position-1]; e.g. with
			// orgCount 3, rows 1 to 3 are departments 0 to 2 and row 4 is the first person.
			if(position==0){
				Intent intent = new Intent(context,
						PersonalInfoActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}else{
				// With no departments, every row after 0 is a person.
				if(orgCount==0){
					Person userinfo = (Person)dataList.get(position-1);
					Intent intent = new Intent(context,
							ContactInfoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("person", userinfo);
					intent.putExtras(bundle);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}else{
					if(position<=orgCount){
						Organization org = (Organization)dataList.get(position-1);
						String subpid="--";
	                    FragmentTransaction ft = ContactFragment.this.getActivity().getFragmentManager().beginTransaction();
	                    OrgFragment orgTab = new OrgFragment();
	                    Bundle bundle = new Bundle();
	                    bundle.putString("parentId",org.getOrgId());
	                    bundle.putString("caption",org.getCaption());
	                    bundle.putString("subpid", subpid);
	                    orgTab.setArguments(bundle);
	                    // The pushed fragment is recorded in Constants.paths, alongside the
	                    // fragment replacement, for navigating the department tree.
	                    Constants.paths.add(orgTab);
	                    ft.replace(R.id.frame_container,orgTab);
	                    ft.commit();
	                    Constants.contactflag="search";	                  
					}else{
						// Rows after the departments are persons, and each is passed to the detail
						// screen as a Serializable extra.
						Person userinfo = (Person)dataList.get(position-1);
						Intent intent = new Intent(context,
								ContactInfoActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("person", userinfo);
						intent.putExtras(bundle);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
			}
		}
	};
}
