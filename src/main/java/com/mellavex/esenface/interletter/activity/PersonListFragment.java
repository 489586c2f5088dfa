/*
 * Shows the people from ContactDao as a selectable list, toggling each clicked person's user id
 * and caption in ChooseContactActivity's static idList and captionList. The count and names views
 * on that activity are rewritten after every toggle. Only the clicked row is redrawn, through the
 * adapter's updateItemView. The search box shows the number of contacts. Clicking it swaps a
 * SearchFragment into frame_container and sets ChooseContactActivity.isSearchFragmentOpen.
 */
package com.mellavex.esenface.interletter.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellavex.esenface.R;
import com.mellavex.esenface.contacts.bean.Person;
import com.mellavex.esenface.contacts.dao.ContactDao;
import com.mellavex.esenface.contacts.fragment.SearchFragment;
import com.mellavex.esenface.interletter.adapter.ChooseItemAdapter;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.NoDoubleClickListener;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择联系人用户界面处理类
 */
public class PersonListFragment extends Fragment {
	private Context context;
	private ListView user_lv;
	private TextView searchtv;//搜索框
	private ChooseItemAdapter adapter;
	private List<Object> userList = new ArrayList<Object>();
	private ContactDao contactdao;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		context = getActivity();
		Util.showProgressDialog(context, "", "加载中,请等待...");
		View view = inflater.inflate(R.layout.choose_contact_person_fragment, container, false);
		searchtv=(TextView)view.findViewById(R.id.contacts_searchtextview);
		searchtv.setOnClickListener(querylistener);
		user_lv = (ListView) view.findViewById(R.id.lv_person);
		user_lv.setOnItemClickListener(useritemOnClick);
		contactdao = new ContactDao();
		// The load is synchronous, so the progress dialog opened just above is dismissed before
		// this method returns.
		userList = contactdao.getPersonFromTA();
		setListViewData();
		Util.dismissProgressDialog();
		return view;
	}

	/**
	 * 设置列表值
	 */
	private void setListViewData() {
		adapter = new ChooseItemAdapter(context,Constants.CONTACT_PERSON,userList,ChooseContactActivity.idList,ChooseContactActivity.captionList);
		user_lv.setAdapter(adapter);
		// The hint counts every loaded person. For example, 35 rows give "搜索35位联系人".
		searchtv.setText("搜索"+userList.size()+"位联系人");
	}
	
	/**
	 * 用户点击框单击事件
	 */
	public AdapterView.OnItemClickListener useritemOnClick = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
			Person contact=(Person)userList.get(position);
			String caption = contact.getCaption();
			// Person ids go into idList unprefixed, unlike organization entries, which carry
			// "org$all$".
			String id = contact.getUserId();
			// A click on an unselected person adds the id and caption, and a second click removes
			// them. Removing by value takes only the first equal caption.
			if (ChooseContactActivity.idList.contains(id)) {
				ChooseContactActivity.idList.remove(id);
				ChooseContactActivity.captionList.remove(caption);
			} else {
				ChooseContactActivity.idList.add(id);
				ChooseContactActivity.captionList.add(caption);
			}
			ChooseContactActivity.tv_nums.setText(ChooseContactActivity.idList.size()+"人");
			String names = ChooseContactActivity.captionList.toString();
			// Stripping the first and last characters removes the brackets from List.toString. For
			// example, "[A, B]" becomes "A, B".
			ChooseContactActivity.tv_personnames.setText(names.substring(1, names.length()-1));
			// Only the tapped row is refreshed, using the id just toggled, instead of rebuilding
			// every row.
			adapter.updateItemView(user_lv, position,id);
		}
		
	};
	
	/**
	 * 查询框转跳到查询界面
	 */
	public View.OnClickListener querylistener=new NoDoubleClickListener(){
		@Override
		public void onNoDoubleClick(View v) {
			FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
			SearchFragment searchtab = new SearchFragment();
			// The activity-wide flag is raised before the transaction is committed, so it is
			// already true when the fragment attaches.
			ChooseContactActivity.isSearchFragmentOpen = true;
			Bundle bundle = new Bundle();
			// The "interletter" flag travels in the fragment arguments, so SearchFragment receives
			// it through getArguments.
			bundle.putString("flag", "interletter");
			searchtab.setArguments(bundle);
			ft.replace(R.id.frame_container, searchtab);
			ft.commit();								
		}
	};
}
