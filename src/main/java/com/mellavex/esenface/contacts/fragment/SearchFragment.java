/*
 * Provides a live contact search used from both the contacts screen and the contact chooser. Each
 * text change or search press reruns ContactDao.QueryFromTA with the widget's query, rebuilds both
 * list adapters and installs the one matching the "flag" argument ("contact" or "interletter"). A
 * tap does nothing until searchflag is 1, which setSearchedView sets after each query. When the
 * host is the chooser activity, the tapped person is toggled in ChooseContactActivity's static
 * lists; otherwise ContactInfoActivity opens. With the chooser as host, the activity is also held
 * as OnOkBtnListener and is told "visible" when this view is destroyed. Cancel hides the keyboard
 * and replaces this fragment with ContactFragment or PersonListFragment, depending on flag.
 */
package com.mellavex.esenface.contacts.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellavex.esenface.R;
import com.mellavex.esenface.contacts.activity.ContactInfoActivity;
import com.mellavex.esenface.contacts.adapter.UserListViewAdapter;
import com.mellavex.esenface.contacts.bean.Person;
import com.mellavex.esenface.contacts.dao.ContactDao;
import com.mellavex.esenface.contacts.view.EsenRelativeLayout;
import com.mellavex.esenface.contacts.view.SearchWidget;
import com.mellavex.esenface.interletter.activity.ChooseContactActivity;
import com.mellavex.esenface.interletter.activity.PersonListFragment;
import com.mellavex.esenface.interletter.adapter.ChooseItemAdapter;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.main.fragment.ContactFragment;
import com.mellavex.esenface.util.Const4Phone;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @类名称search搜索
 */
public class SearchFragment extends Fragment {

    private Context context;
    private SearchWidget sv;
    private ListView lv_searchlist;
    private TextView tv_counts;
    /**
     * The full class name of the host activity, compared with Const4Phone.CLASSNAME_ChooseContact
     * to choose chooser behaviour.
     */
    public String classname;
    /**
     * Read from the arguments. Only "contact" and "interletter" install an adapter, and a missing
     * value makes every equals call throw.
     */
    private String flag;
    private ContactDao contactdao;
    private RelativeLayout rl_List;
    private EsenRelativeLayout rl_Main;
    /**
     * 0 means searching and 1 means results are shown; taps are ignored while this is 0.
     */
    private int searchflag = 0;
    private RelativeLayout rl_countinfo;
    private ChooseItemAdapter adapter;
    private UserListViewAdapter userlistadapter;

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		classname = activity.getClass().getName().toString();
		if(classname.equals(Const4Phone.CLASSNAME_ChooseContact)){
			try{
				// If the cast fails, the exception is logged and listener stays null.
				listener = (OnOkBtnListener) activity;
			}catch(ClassCastException e){
				e.printStackTrace();
				LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		LogUtil.addLogItemToMap(LogUtil.ES_CONTACT_SEARCH, "开始搜索联系人");

        View view = inflater.inflate(R.layout.tab_contacts_search, container,
				false);
		context = getActivity();
		contactdao = new ContactDao();
		rl_List = (RelativeLayout) view.findViewById(R.id.rl_searchlist);
		rl_countinfo = (RelativeLayout) view.findViewById(R.id.rl_count);
		sv = (SearchWidget) view.findViewById(R.id.sv);
		sv.setOnQueryTextListener(querylistener);
		sv.setOnBackBtnListener(onbackbtnlistener);
		sv.setOnEditTouchListener(ontouchlistener);
		sv.setOnSearchDownListener(searchlistener);
		lv_searchlist = (ListView) view.findViewById(R.id.lv_search);
		lv_searchlist.setOnItemClickListener(userListOnClick);
		tv_counts = (TextView) view.findViewById(R.id.show_countinfo);
		// Tells OrgFragment's click handler that contacts are being browsed, not chosen.
		Constants.contactflag = "search";
		// Must be read before setSearchedListView, which branches on flag.
		flag = getArguments().getString("flag");		//获取从哪个进入search界面
		setSearchedListView();
		rl_Main = (EsenRelativeLayout) view.findViewById(R.id.rl_main);
		rl_Main.setOnSizeChangedListener(new EsenRelativeLayout.OnSizeChangedListener() {
			@Override
			public void onSizeChanged(int w, int h, int oldw, int oldh) {
				// Reacts only when the layout grows taller than a previous nonzero height; oldh is
				// 0 on the first layout pass, so the initial sizing is skipped.
				if ((oldh < h) && (oldh != 0)) {
					setSearchedView();
				}
			}
		});
		return view;
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(classname.equals(Const4Phone.CLASSNAME_ChooseContact)){
            // Gives the chooser activity back its OK button once search closes.
            listener.OnOkBtnHide("visible");
        }
        LogUtil.addLogItemToTable(LogUtil.ES_CONTACT_SEARCH);
    }

	public OnOkBtnListener listener;
    public Button okbtn;
    /**
     * Implemented by the chooser activity to show or hide its OK button.
     */
    public interface OnOkBtnListener{
    	void OnOkBtnHide(String visible);
	}
	
	/**
	 * 搜索框中输入内容监听器
	 */
	public SearchWidget.OnQueryTextListener querylistener = new SearchWidget.OnQueryTextListener() {
		public boolean onQueryTextChange(String newText) {
			setSearchedListView();
			return false;
		}
	};
	
	/**
	 * 显示符合搜索条件的人员列表
	 */
    List<Object> personList=new ArrayList<Object>();
	/**
	 * Queries the current text, builds a plain contact adapter and a chooser adapter over the
	 * results, then attaches the one matching flag. It queries once more to fill the count text,
	 * and ends in setSearchedView, which enables taps.
	 */
	private void setSearchedListView(){
		personList = contactdao.QueryFromTA(sv.getQuery());
		userlistadapter = new UserListViewAdapter(context, personList);
		// The chooser adapter is given ChooseContactActivity's static id and caption lists so it
		// can mark rows that are already selected.
		adapter = new ChooseItemAdapter(context, Constants.CONTACT_PERSON, personList,ChooseContactActivity.idList, ChooseContactActivity.captionList);
		if(flag.equals("contact")){
			lv_searchlist.setAdapter(userlistadapter);
		}else if (flag.equals("interletter")) {
			lv_searchlist.setAdapter(adapter);
		}
		personList = contactdao.QueryFromTA(sv.getQuery());
		tv_counts.setText("找到" + personList.size() + "个联系人");
		if(flag.equals("contact")){
			lv_searchlist.setAdapter(userlistadapter);
		}else if (flag.equals("interletter")) {
			lv_searchlist.setAdapter(adapter);
		}
		setSearchedView();
	}

	/**
	 * listview点击事件
	 */
	public AdapterView.OnItemClickListener userListOnClick = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent,View view,int position,long id){
			if(searchflag == 1){
				if(classname.equals(Const4Phone.CLASSNAME_ChooseContact)){
					Person person = (Person) personList.get(position);
					String chooseperCaption = person.getCaption();
					String chooseperId = person.getUserId();
					// A tap toggles the selection. Ids and captions are added or removed together
					// so the two lists stay parallel.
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
					// Drops the brackets of List.toString, e.g. "[a, b]" becomes "a, b".
					ChooseContactActivity.tv_personnames.setText(names.substring(1, names.length()-1));
					// Refreshes only the tapped row's selected state.
					adapter.updateItemView(lv_searchlist,position,chooseperId);
				}else{
					Person person = (Person) personList.get(position);
					Intent intent = new Intent(context, ContactInfoActivity.class);
					Bundle bundle = new Bundle();
			  	    bundle.putSerializable("person", person);
			  	    intent.putExtras(bundle);
			  	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			  	    startActivity(intent);	
				}
			}
		}
	};
	
	/**
	 * 返回键监听器(点击'取消',回到通讯录或者联系人选择界面)
	 */
	public SearchWidget.OnBackBtnListener onbackbtnlistener = new SearchWidget.OnBackBtnListener() {
		public void onback() {
			// Runs before the fragment is replaced, while the activity still has a focused view
			// whose window token hideText can use.
			hideText();
			FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
			if(flag.equals("contact")){
			    ContactFragment contactTab1 = new ContactFragment();
			    ft.replace(R.id.frame_container, contactTab1);
			}else if (flag.equals("interletter")) {
			    // Tells the chooser that search is closed before its person list comes back.
			    ChooseContactActivity.isSearchFragmentOpen = false;
			    PersonListFragment contactTab1 = new PersonListFragment();
			    ft.replace(R.id.frame_container, contactTab1);
			}
			// Lets the system back key return to the search screen.
			ft.addToBackStack(null);
			ft.commit();
		}
	};
	
	/**
	 * 点击搜索框时触发
	 */
	public SearchWidget.OnEditTouchListener ontouchlistener = new SearchWidget.OnEditTouchListener() {
		public boolean onTouch() {
			// Returning false leaves the touch to the widget's normal handling.
			return false;
		}
	};
	
	/**
	 * 点击搜索时触发
	 */
	public SearchWidget.OnSearchDownListener searchlistener = new SearchWidget.OnSearchDownListener() {
		public boolean onSearch() {
			setSearchedListView();
			// Returning true reports the search action as handled.
			return true;
		}
	};

	/**
	 * 正在搜索人员列表界面
	 */
	private void setSearchingView() {
		// Sets searchflag to 0, which blocks taps, hides the count bar and marks search as open
		// for ChooseContactActivity.
		ChooseContactActivity.isSearchFragmentOpen = true;
		searchflag = 0;
		rl_countinfo.setVisibility(View.GONE);
	}
	
	/**
	 * 搜索完成有人员列表界面
	 */
	private void setSearchedView() {
		ChooseContactActivity.isSearchFragmentOpen = false;
		searchflag = 1;
		rl_List.setBackgroundColor(Color.parseColor("#f8f8f8"));
		rl_countinfo.setVisibility(View.VISIBLE);
		// Uses the size of personList as it was after the latest query.
		tv_counts.setText("找到" + personList.size() + "个联系人");
	}
	
	/**
	 * 隐藏键盘
	 */
	private void hideText(){ 
		InputMethodManager inputmanger = (InputMethodManager)(context).getSystemService(Context.INPUT_METHOD_SERVICE);        
		// Uses the focused view's window token; it requires the host activity to have a current
		// focus.
		inputmanger.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		ChooseContactActivity.isSearchFragmentOpen = false;
	}


}
