/*
 * Shows one level of the organization tree in a single list: the child organizations of the node
 * passed as "parentId", followed by the people directly under it. Arguments are read in onAttach,
 * ContactDao is queried in onCreateView, and org_count records how many leading entries are
 * organizations so that clicks can tell the two kinds apart by index. The global
 * Constants.contactflag picks the click behaviour. In "search" mode an organization opens a child
 * OrgFragment pushed onto the shared Constants.paths stack, and a person opens
 * ContactInfoActivity. In "interletter" mode a tap toggles the entry in ChooseContactActivity's
 * static selection lists. Back pops Constants.paths.
 */
package com.mellavex.esenface.contacts.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.contacts.activity.ContactInfoActivity;
import com.mellavex.esenface.contacts.adapter.UserListViewAdapter;
import com.mellavex.esenface.contacts.bean.Organization;
import com.mellavex.esenface.contacts.bean.Person;
import com.mellavex.esenface.contacts.dao.ContactDao;
import com.mellavex.esenface.interletter.activity.ChooseContactActivity;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.main.fragment.ContactFragment;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.NoDoubleClickListener;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @类名称 OrgFragment
 * @类描述    通讯录界面点击组织机构
 */
public class OrgFragment extends Fragment{
	
	/**
	 * Overwritten in onAttach, and set to "" when no caption argument exists; backListener
	 * compares it with this same literal to detect the root level.
	 */
	private String caption = "组织机构";
	
	
	private ListView listView;	
	private Context context;
	private ContactDao contactdao;
	private String parentId = "--";
	private String subpid = "";
	List<Object> userslist;
	List<Object> orgslist;
	/**
	 * Holds organizations first, then people; this order is what makes the org_count split valid.
	 */
	List<Object> orgListItems=new ArrayList<Object>();
	/**
	 * Positions below this count are Organization objects and the rest are Person objects. With 3
	 * organizations and 5 people, positions 0–2 are organizations and 3–7 are people.
	 */
	private int org_count = 0;
	private UserListViewAdapter listviewadapter;
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// getArguments() returns null unless the creator called setArguments, so every instance
		// must be built with a Bundle.
		parentId = getArguments().getString("parentId","--"); //获取传过来的值
		subpid = getArguments().getString("subpid","--"); //获取传过来的值
		caption = getArguments().getString("caption", ""); //获取传过来的值
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){			
		LogUtil.addLogItemToMap(LogUtil.ES_CONTACT_IO_ORG, "进入组织机构");
		View view = inflater.inflate(R.layout.contacts_org, container, false);
		context = getActivity();
		contactdao = new ContactDao();
		listView = (ListView) view.findViewById(R.id.contacts_org_list);
		userslist = contactdao.getUsersByOrgID(parentId);
		orgslist = contactdao.getOrgByParentID(parentId);
		// The same instance can be shown again from Constants.paths, which reruns onCreateView;
		// clearing first keeps entries from being appended twice.
		orgListItems.clear();
		if(orgslist != null && orgslist.size() > 0){
			orgListItems.addAll(orgslist);
			// Stays 0 when the node has no child organizations, so every row is treated as a
			// person.
			org_count = orgslist.size();
		}
		if(userslist != null && userslist.size() > 0){
			orgListItems.addAll(userslist);
		}
		RelativeLayout pathRl = (RelativeLayout) view.findViewById(R.id.layout_contacts_org_path);
		// An empty caption hides the path bar.
		if(Util.isNullOrEmpty(caption)){
			pathRl.setVisibility(View.GONE);
		}else{
			pathRl.setVisibility(View.VISIBLE);
		}
		listviewadapter = new UserListViewAdapter(context, orgListItems,org_count,parentId,caption);		
		listView.setOnItemClickListener(orgclickItem);
		listView.setAdapter(listviewadapter);
		
		//当前组织机构名
		TextView tv_paths = (TextView) view.findViewById(R.id.contact_org_path);
		tv_paths.setText(caption);
		//跳转至组织机构
		tv_paths.setOnClickListener(backListener);
		
		ImageView backbtn = (ImageView) view.findViewById(R.id.contacts_org_btn_back);
		backbtn.setOnClickListener(backListener);
		return view;
	}
    
	/*************************点击事件********************************/

	/**
	 * ListView条目点击事件
	 */
	public AdapterView.OnItemClickListener orgclickItem = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// Constants.contactflag is global state; SearchFragment sets it to "search" when it
			// creates its view.
			if(Constants.contactflag.equals("search")){	//通讯录中搜索
				if(position < org_count){											// 如果是组织机构
					Organization org = (Organization) orgListItems.get(position);
					subpid = parentId;
					FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
					OrgFragment orgTab = new OrgFragment();					
					Bundle bundle = new Bundle();
					bundle.putString("parentId", org.getOrgId());
					// Captions accumulate into a path, e.g. caption "A" plus organization "B"
					// gives "A-B".
					bundle.putString("caption", caption+"-"+org.getCaption());
					bundle.putString("subpid", subpid);
					orgTab.setArguments(bundle);
					// The top of Constants.paths is always the fragment on screen, and
					// backListener depends on this when it pops.
					Constants.paths.add(orgTab);
					ft.replace(R.id.frame_container,orgTab);
					ft.commit();
				}else {											// 如果是联系人
					Person person = (Person) orgListItems.get(position);
					Intent intent = new Intent(EsenApplication.getContext(), ContactInfoActivity.class);
					Bundle bundle = new Bundle();
			  	    bundle.putSerializable("person", person);
			  	    intent.putExtras(bundle);
			  	    // The intent is built on the application context rather than the activity, and
			  	    // it carries FLAG_ACTIVITY_NEW_TASK.
			  	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			  	    startActivity(intent);
				}
			}else if(Constants.contactflag.equals("interletter")){		//选择联系人
				String chooseperCaption,chooseperId;
				if(position < org_count){											// 如果是组织机构
					Organization org = (Organization) orgListItems.get(position);
					chooseperCaption = org.getCaption();
					// The "org$all$" prefix marks an organization selection so it can sit in
					// idList beside plain user ids.
					chooseperId = "org$all$" + org.getOrgId();
				}else {											// 如果是联系人
					Person person = (Person) orgListItems.get(position);
					chooseperCaption = person.getCaption();
					chooseperId = person.getUserId();
				}
				// A tap toggles the selection. idList and captionList are added to and removed
				// from together, so they stay parallel.
				if(ChooseContactActivity.idList.contains(chooseperId)){
					ChooseContactActivity.idList.remove(chooseperId);
					ChooseContactActivity.captionList.remove(chooseperCaption);
				}else{
					ChooseContactActivity.idList.add(chooseperId);
					ChooseContactActivity.captionList.add(chooseperCaption);
				}
				//更新人数
				ChooseContactActivity.tv_nums.setText(ChooseContactActivity.idList.size()+"人");
				//更新人员名称列表
				String names = ChooseContactActivity.captionList.toString();
				// Strips the brackets from List.toString: "[a, b]" becomes "a, b", and "[]"
				// becomes "".
				ChooseContactActivity.tv_personnames.setText(names.substring(1, names.length()-1));
				// Redraws only the tapped row instead of the whole list.
				listviewadapter.updateItemView(listView,position,chooseperId);
			}
		}
	};
	
	/**
	 * 返回上一层（返回相应联系人或返回到通讯录）
	 */
	View.OnClickListener backListener = new NoDoubleClickListener() {
		@Override
		public void onNoDoubleClick(View v){
			// In chooser mode the root level has nowhere to go back to, so the click is ignored.
			if(Constants.contactflag.equals("interletter") && caption.equals("组织机构")){   //组织机构目录不能点击
				
			}else{
				FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
				// pageno is the size before removal. For paths [A, B]: pageno is 2, B is removed,
				// and A at index 0 is shown. For [A]: A is removed, and index -1 sends the user to
				// ContactFragment.
				int pageno = Constants.paths.size();
				Constants.paths.remove(pageno-1);
				Fragment fragment;
				if(pageno-2 >= 0){									// 如果回退到上一个打开的fragment
					// Reuses the stored instance, which is why onCreateView clears orgListItems.
					fragment= (Fragment) Constants.paths.get(pageno-2);
					ft.replace(R.id.frame_container,fragment);
					ft.commit();
				}else{												// 如果回退到通讯录界面
					fragment = new ContactFragment();
					ft.replace(R.id.frame_container,fragment);
					ft.commit();
				}
			}
		}
	};
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Closes the log entry that onCreateView opened under the same key.
		LogUtil.addLogItemToTable(LogUtil.ES_CONTACT_IO_ORG);
	}
}
