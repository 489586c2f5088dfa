/*
 * Builds the rows of a contact picker list for one of three item kinds: organizations, people or
 * message senders, chosen by the type string. Each row shows a check image when its id and caption
 * are in the two selection lists passed in. Tapping a row's button toggles that id and caption in
 * those lists and rewrites the count and names labels held statically by ChooseContactActivity.
 * updateItemView lets other code refresh one visible row: it keeps the ListView and posts the
 * position and id through the handler, and updateItem then checks ChooseContactActivity.idList.
 */
package com.mellavex.esenface.interletter.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellavex.esenface.R;
import com.mellavex.esenface.contacts.bean.Organization;
import com.mellavex.esenface.contacts.bean.Person;
import com.mellavex.esenface.interletter.activity.ChooseContactActivity;
import com.mellavex.esenface.interletter.dto.InterMessage;
import com.mellavex.esenface.util.constants.Constants;

import java.util.List;

public class ChooseItemAdapter extends BaseAdapter 
{
	private LayoutInflater layoutInflater;
    private Context context;
    /**
     * Compared against the three Constants contact kinds in getView; any other value leaves the
     * row's id and caption empty.
     */
    private String type;
    private List<Object> list;
    /**
     * Both selection lists are held by reference and changed in place by the click listener, so
     * the caller sees every toggle; they stay paired only because each toggle adds or removes from
     * both.
     */
    private List<String> idList;
    private List<String> captionList;
    private  ListView listView;
    @SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){
		@Override
       public void handleMessage(android.os.Message msg) {
			updateItem(msg.arg1,msg.getData().getString("id"));
       };
	};
    public ChooseItemAdapter(Context context,String type,List<Object> list,List<String> idList,List<String> captionList) 
    {
		this.context = context;
		this.captionList = captionList;
		this.list = list;
		this.idList = idList;
		this.type = type;
		layoutInflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() 
	{
		return list.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// A fresh row is inflated on every call; convertView is never reused.
		View view = null;
		if(layoutInflater != null)
		{
			view = layoutInflater.inflate(R.layout.choose_contact_item, null);
			final ImageButton btn = (ImageButton) view.findViewById(R.id.choose_btn);
			ImageView userIconView = (ImageView) view.findViewById(R.id.user_icon);
			TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
			String id = "";
			String caption= "";
			if(type.equals(Constants.CONTACT_ORG)){
				userIconView.setBackgroundResource(R.drawable.icon_list_organization_01);
				Organization org = (Organization) list.get(position);
				// The "org$all$" prefix marks organization ids, the same marker the message branch
				// tests to choose the organization icon.
				id = "org$all$"+org.getOrgId();
				caption = org.getCaption();
				tv_name.setText(caption);
			} else if(type.equals(Constants.CONTACT_PERSON)){
				userIconView.setImageResource(R.drawable.icon_list_contacts_02);
				Person person = (Person) list.get(position);
				id = person.getUserId();
				caption = person.getCaption();
				// A non-empty red caption is shown as HTML; otherwise the plain caption is shown.
				if(!"".equals(person.getRedcaption())){
					tv_name.setText(Html.fromHtml(person.getRedcaption()));
				}else {
					tv_name.setText(person.getCaption());
				}
			} else if(type.equals(Constants.CONTACT_MSG)){
				InterMessage msg=(InterMessage) list.get(position);
				caption=msg.getSenderName();
				id=msg.getSenderId();
				if(id.contains("org$all$")){
					userIconView.setBackgroundResource(R.drawable.icon_list_organization_01);
				}else {
					userIconView.setImageResource(R.drawable.icon_list_contacts_02);
				}
				tv_name.setText(caption);
				
			}
			final String choosedId = id;
			final String choosedCaption = caption;
			// Each list is searched separately, so the check shows when the id and caption are
			// both present anywhere, not necessarily at the same index.
			if(idList.contains(id)&&captionList.contains(caption)){
				btn.setImageResource(R.drawable.icon_check_mini);
			}else{
				btn.setImageResource(R.drawable.icon_no_choice);
			}
			// Read once when the row is built: rows built while the search fragment is open get no
			// listener, and their button does nothing.
			if(!ChooseContactActivity.isSearchFragmentOpen){
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The toggle is decided by the id alone; removing the caption drops its
						// first equal entry.
						if(idList.contains(choosedId)){
							btn.setImageResource(R.drawable.icon_no_choice);
							idList.remove(choosedId);
							captionList.remove(choosedCaption);
						}else {
							btn.setImageResource(R.drawable.icon_check_mini);
							idList.add(choosedId);
							captionList.add(choosedCaption);
						}
						ChooseContactActivity.tv_nums.setText(idList.size()+"人");
						String names = captionList.toString();
				    	// List.toString gives "[a, b]", and cutting the first and last character
				    	// leaves "a, b"; an empty list "[]" leaves "".
				    	ChooseContactActivity.tv_personnames.setText(names.substring(1, names.length()-1));
					}
				});
			}
			
		}
		return view;
	}
	public void updateItemView(ListView listview,int postion,String id){
		this.listView=listview;
		Message msg=Message.obtain();
		msg.arg1=postion;
		Bundle data=new Bundle();
		data.putString("id", id);
		msg.setData(data);
		handler.sendMessage(msg);
	}
	private void updateItem(int postion,String id) {
		
		if (listView != null) {
			int first=listView.getFirstVisiblePosition();
			// Turns an adapter position into a child index of the visible rows: position 12 with
			// row 10 first on screen gives child 2. A row scrolled off screen gives a null child
			// and nothing changes.
			int location=postion-first;
			View mView = listView.getChildAt(location);
			if (mView == null) {
				return;
			}
			ImageButton btn = (ImageButton) mView.findViewById(R.id.choose_btn);
			if(ChooseContactActivity.idList.contains(id)){
				btn.setImageResource(R.drawable.icon_check_mini);
			}else{
				btn.setImageResource(R.drawable.icon_no_choice);
			}
		}
	}
}
