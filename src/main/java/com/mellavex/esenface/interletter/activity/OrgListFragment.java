/*
 * Shows the organizations from ContactDao as a selectable list and toggles each clicked
 * organization in the selection that ChooseContactActivity keeps in its static idList and
 * captionList. The data loads synchronously in onCreateView, between showing and dismissing the
 * progress dialog. The adapter gets the same two lists, so after each toggle a full
 * notifyDataSetChanged lets it redraw the marks. Each toggle also rewrites the activity's count
 * and names text views.
 */
package com.mellavex.esenface.interletter.activity;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mellavex.esenface.R;
import com.mellavex.esenface.contacts.bean.Organization;
import com.mellavex.esenface.contacts.dao.ContactDao;
import com.mellavex.esenface.interletter.adapter.ChooseItemAdapter;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.NoDoubleItemClickListener;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择联系人组织界面处理类
 */
public class OrgListFragment extends Fragment{
	private Context context;
	private ListView org_lv;
	private ChooseItemAdapter adapter;
	private List<Object> orgList=new ArrayList<Object>();//当前用户拥有的部门组织
	private ContactDao contactdao;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		context = getActivity();
		Util.showProgressDialog(context, "", "加载中,请等待...");
		View view = inflater.inflate(R.layout.choose_contact_org_fragment, container, false);//加载布局
		org_lv=(ListView)view.findViewById(R.id.lv_org);
		org_lv.setOnItemClickListener(useritemOnClick);
		contactdao = new ContactDao();
		// The DAO result replaces the empty initial list. It must be assigned before
		// setListViewData, which hands this reference to the adapter.
		orgList = contactdao.getOrgFromTA();
		setListViewData();
		Util.dismissProgressDialog();
		return view;
	}
	
	/**
	 * 设置列表值
	 */
	private void setListViewData() {
		// The adapter gets the shared selection lists as well as the rows, so it can show which
		// organizations are already chosen.
		adapter = new ChooseItemAdapter(context,Constants.CONTACT_ORG,orgList,ChooseContactActivity.idList,ChooseContactActivity.captionList);
		org_lv.setAdapter(adapter);
	}
	
	/**
	 * 部门组织点击框单击事件
	 */
	public NoDoubleItemClickListener useritemOnClick = new NoDoubleItemClickListener(){
		@Override
		public void onNoDoubleItemClick(AdapterView<?> parent, View view, int position, long rowId) {
			// The position indexes orgList directly, so the rows must come from the DAO as
			// Organization objects in list order.
			Organization org=(Organization)orgList.get(position);
			String caption = org.getCaption();
			// The prefix keeps organization ids apart from person ids in the shared idList. For
			// example, an org id 12 becomes "org$all$12".
			String id ="org"+ "$all$" + org.getOrgId();
			// idList and captionList are kept in step, and a second click undoes the first.
			// List.remove by value drops only the first equal element, so two organizations with
			// the same caption share one caption entry.
			if (ChooseContactActivity.idList.contains(id)) {
				ChooseContactActivity.idList.remove(id);
				ChooseContactActivity.captionList.remove(caption);
			} else {
				ChooseContactActivity.idList.add(id);
				ChooseContactActivity.captionList.add(caption);
			}
			ChooseContactActivity.tv_nums.setText(ChooseContactActivity.idList.size()+"人");
			String names = ChooseContactActivity.captionList.toString();
			// AbstractCollection.toString gives "[A, B]", and the substring strips the brackets to
			// leave "A, B". An empty list gives "[]", which becomes "".
			ChooseContactActivity.tv_personnames.setText(names.substring(1, names.length()-1));
			adapter.notifyDataSetChanged();
		}
	};
}
