/*
 * Fills a contact list whose first org_count entries are Organization objects and whose remaining
 * entries are Person objects, with the row layout chosen by the global Constants.contactflag. In
 * "index" mode a fixed personal-settings row sits at position 0, so every list entry is shown one
 * position later. Selection state lives in the static idList and captionList of
 * ChooseContactActivity, shared with other screens, and the check button toggles it while updating
 * that activity's count and name labels. The arrow button either pushes an OrgFragment for a
 * sub-organization or opens a contact's detail screen. updateItemView routes through the handler
 * to redraw one visible row's check icon.
 */
package com.mellavex.esenface.contacts.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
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

import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.contacts.activity.ContactInfoActivity;
import com.mellavex.esenface.contacts.bean.Organization;
import com.mellavex.esenface.contacts.bean.Person;
import com.mellavex.esenface.contacts.fragment.OrgFragment;
import com.mellavex.esenface.interletter.activity.ChooseContactActivity;
import com.mellavex.esenface.personalsetting.personalinfo.PersonalInfoActivity;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.List;

public class UserListViewAdapter extends BaseAdapter{
	private Context context;  
	/**
	 * Count of leading Organization entries in list; entries at or after this index are cast to
	 * Person, and the default 0 makes every entry a Person.
	 */
	private int org_count=0;
	/**
	 * Forwarded as "subpid" to any OrgFragment opened from this list.
	 */
	private String parentId;
	/**
	 * Caption prefix used to build a hyphen-joined path caption in interletter and search modes.
	 */
	private String mcaption;
	private List<Object> list;//组织与用户集合 
	private LayoutInflater layoutInflater; 
	/**
	 * Stays null until updateItemView is called, and updateItem does nothing while it is null.
	 */
	private ListView listView ;
    @SuppressLint("HandlerLeak")
	private Handler han = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {    		
    		updateItem(msg.arg1,msg.getData().getString("id"));
    	}
    };
 
	public UserListViewAdapter(Context context,List<Object> list) {  
        this.context=context;  
        this.list=list;  
        layoutInflater = LayoutInflater.from(context);  
    }
	public UserListViewAdapter(Context context,List<Object> list,int org_count) {  
        this.context=context;  
        this.list=list;  
        this.org_count=org_count;
        layoutInflater = LayoutInflater.from(context);  
    }
	public UserListViewAdapter(Context context,List<Object> list,int org_count,String parentId,String mcaption) {  
        this.context=context;  
        this.list=list;  
        this.org_count=org_count;
        this.parentId=parentId;
        this.mcaption=mcaption;
        layoutInflater = LayoutInflater.from(context);  
    }
	 
	@Override
	public int getCount() {
		// Index mode adds one row for the header: a list of 5 entries gives 6 rows.
		return Constants.contactflag.equals("index")?list.size()+1:list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;  
        if(layoutInflater!=null){  
            //加载布局文件  
        	if(convertView==null){
                convertView=layoutInflater.inflate(R.layout.tab_contact_listview_text, null); 
                
            	holder=new ViewHolder();
            	holder.photo = (ImageView)convertView.findViewById(R.id.user_icon);
            	holder.chooseBtn=(ImageButton) convertView.findViewById(R.id.choose_btn);
            	holder.nextLevelBtn=(ImageButton) convertView.findViewById(R.id.app_btn);
            	holder.title = (TextView)convertView.findViewById(R.id.lvt_text);
            	// btn and nextLevelBtn both look up R.id.app_btn, so the visibility set on btn
            	// also shows or hides the arrow button.
            	holder.btn = (ImageView)convertView.findViewById(R.id.app_btn);
            	 
            	convertView.setTag(holder); 
        	}
        	else{
        		holder=(ViewHolder) convertView.getTag();
        	}
        	
        	// Both stay null for the header row, which therefore never matches a selected entry.
        	String id=null;
    		String caption=null;
    		
        	if(Constants.contactflag.equals("index")){
	    		if(position==0){
					holder.title.setText("设置我的个人资料");
	    			holder.btn.setVisibility(View.VISIBLE);
	    			holder.photo.setImageResource(R.drawable.icon_seting_01);
	    		}else if(org_count!=0 && position<=org_count){
		    		Organization org = (Organization) list.get(position-1);
		    		// The "org$all$" prefix keeps organization ids apart from user ids in the
		    		// shared selection list.
		    		id="org$all$"+org.getOrgId();
		    		caption=org.getCaption();
		    		
		    		holder.title.setText(org.getCaption()); 
		    		holder.btn.setVisibility(View.VISIBLE);
	    			holder.photo.setImageResource(R.drawable.icon_list_organization_01);
		    	}else{
			    	final Person person = (Person) list.get(position-1);
			    	
			    	id=person.getUserId();
			    	caption=person.getCaption();
			    	
			    	// A non-empty red caption is rendered as HTML instead of the plain caption.
			    	if(!"".equals(person.getRedcaption())){
			    		holder.title.setText(Html.fromHtml(person.getRedcaption())); 
		    		}else{
			    		holder.title.setText(person.getCaption()); 
		    		}
			    	holder.btn.setVisibility(View.GONE);
	    			holder.photo.setImageResource(R.drawable.icon_list_contacts_02);
		    	}	    		
        	}else{
	        	// Only these two modes set the check button's visibility, so other modes keep
	        	// whatever a recycled row already had.
	        	if(Constants.contactflag.equals("search")){
	        		holder.chooseBtn.setVisibility(View.GONE);
	        	}else if(Constants.contactflag.equals("interletter")){
	        		holder.chooseBtn.setVisibility(View.VISIBLE);
	        	}
	    	   	
		    	// Outside index mode positions are not shifted: with org_count 2, positions 0 and
		    	// 1 are organizations.
		    	if(org_count!=0 && position<org_count){
		    		Organization org = (Organization) list.get(position);
		    		
		    		id="org$all$"+org.getOrgId();
		    		caption=org.getCaption();
		    		
		    		holder.title.setText(org.getCaption()); 
		    		holder.btn.setVisibility(View.VISIBLE);
	    			holder.photo.setImageResource(R.drawable.icon_list_organization_01);
		    	}else{
			    	final Person person = (Person) list.get(position);
			    	
			    	id=person.getUserId();
			    	caption=person.getCaption();
			    	
			    	if(!"".equals(person.getRedcaption())){
			    		holder.title.setText(Html.fromHtml(person.getRedcaption())); 
		    		}else{
			    		holder.title.setText(person.getCaption()); 
		    		}
			    	holder.btn.setVisibility(View.GONE);
	    			holder.photo.setImageResource(R.drawable.icon_list_contacts_02);
		    	}
        	}
			
			final ArrayList<String> idList = ChooseContactActivity.idList;
			final ArrayList<String> captionList = ChooseContactActivity.captionList;
			
			// A row shows as checked only when both its id and its caption are in the shared
			// lists.
			if(idList.contains(id)&&captionList.contains(caption)){
				holder.chooseBtn.setImageResource(R.drawable.icon_check_mini);
			}else{
				holder.chooseBtn.setImageResource(R.drawable.icon_no_choice);
			}
			
			final String choosedId=id;
			final String choosedCaption=caption;
			if(!ChooseContactActivity.isSearchFragmentOpen){
				holder.chooseBtn.setOnClickListener(new View.OnClickListener(){
		    		@Override
					public void onClick(View v) {
		    			ImageButton cb = (ImageButton) v.findViewById(R.id.choose_btn);
						if(idList.contains(choosedId)){
		    				cb.setImageResource(R.drawable.icon_no_choice);
			    			// Both lists are edited together so that each caption stays at the
			    			// same index as its id.
			    			idList.remove(choosedId);
			    			captionList.remove(choosedCaption);
		    			}else{
			    			cb.setImageResource(R.drawable.icon_check_mini);
			    			idList.add(choosedId);
			    			captionList.add(choosedCaption);
		    			}
						ChooseContactActivity.tv_nums.setText(idList.size()+"人");
		    			// List.toString gives "[a, b]"; the substring strips the brackets to "a,
		    			// b", and an empty list gives "".
		    			String nameText= captionList.toString();
		    			ChooseContactActivity.tv_personnames.setText(nameText.substring(1, nameText.length()-1));
					}
				});
			}
			
			
        }
        
        
        // Reassigned on every bind so the listener captures the row's current position.
        holder.nextLevelBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(Constants.contactflag.equals("interletter")||Constants.contactflag.equals("search")){        		
					// In these modes the position indexes list directly, matching the unshifted
					// layout above.
					if(position<org_count){
			    		Organization org = (Organization) list.get(position);
			    		String subpid=parentId;
			    		// The context must be an Activity here, or the cast throws.
			    		FragmentManager manager = ((Activity) context).getFragmentManager();  
					    FragmentTransaction ft = manager.beginTransaction();
					    OrgFragment orgTab = new OrgFragment();
					    Bundle bundle=new Bundle();
					    bundle.putString("parentId", org.getOrgId());
					    // With mcaption "A" and organization "B" the child caption is "A-B"; with
					    // no prefix it is just "B".
					    bundle.putString("caption", Util.isNullOrEmpty(mcaption)?org.getCaption():mcaption+"-"+org.getCaption());
					    bundle.putString("subpid", subpid);
					    orgTab.setArguments(bundle);
					    // Constants.paths keeps the pushed fragments in the order they were
					    // opened.
					    Constants.paths.add(orgTab);
					    ft.replace(R.id.frame_container, orgTab);
					    ft.commit();
			    	}else{
				    	Person person = (Person) list.get(position);
				    	Intent intent=new Intent(EsenApplication.getContext(),ContactInfoActivity.class);
				    	Bundle bundle=new Bundle();
					    bundle.putSerializable("person", person);
					    intent.putExtras(bundle);
				    	// The flag lets the intent start a new task when context is not an
				    	// Activity.
				    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        context.startActivity(intent); 
			    	}
				}else if(Constants.contactflag.equals("index")){	
		        	if(position==0){
		    			Intent intent=new Intent(context,PersonalInfoActivity.class);
		    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    			context.startActivity(intent);
					}else if(org_count!=0 && position<=org_count){
			    		Organization org = (Organization) list.get(position-1);
			    		String subpid=parentId;
			    		FragmentManager manager = ((Activity) context).getFragmentManager();  
					    FragmentTransaction ft = manager.beginTransaction();
					    OrgFragment orgTab = new OrgFragment();
					    Bundle bundle=new Bundle();
					    bundle.putString("parentId", org.getOrgId());
					    bundle.putString("caption", org.getCaption());
					    bundle.putString("subpid", subpid);
					    orgTab.setArguments(bundle);
					    Constants.paths.add(orgTab);
					    ft.replace(R.id.frame_container, orgTab);
					    ft.commit();
					    // Later binds and clicks then use the unshifted search layout, without the
					    // header row.
					    Constants.contactflag="search";//进入下级组织后切换为搜索标志
			    	}else{
				    	final Person person = (Person) list.get(position-1);
				    	Intent intent=new Intent(EsenApplication.getContext(),ContactInfoActivity.class);
				    	    Bundle bundle=new Bundle();
						    bundle.putSerializable("person", person);
						    intent.putExtras(bundle);
				    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        context.startActivity(intent); 
			    	}
		    	}
			}
        	
        });
        
		return convertView;
	}

	class ViewHolder
	{
	    public ImageButton chooseBtn;
	    public ImageButton nextLevelBtn;
	    ImageView btn,photo;
	    TextView title;  
	}
	
	
	/**
	 * The position is an adapter position, and the list view is kept so updateItem can find the
	 * matching child.
	 */
	public void updateItemView(ListView listview,int position,String id){
		this.listView = listview;
		 Message msg = Message.obtain();
		 msg.arg1 = position;
		 Bundle data = new Bundle();
		 data.putString("id", id);
		 msg.setData(data);
		 han.sendMessage(msg);
	}
	 
	/**
	 * Only the check icon of the one visible row is redrawn, from ChooseContactActivity.idList,
	 * without rebinding the whole list.
	 */
	private void updateItem(int index,String id) {
		if (listView == null) {
			return ;
		}
		int visiblePosition = listView.getFirstVisiblePosition();
		// Children are indexed from the first visible row: with first visible 10 and index 12 the
		// child is 2, and an off-screen row gives null.
		View view = listView.getChildAt(index - visiblePosition);
		if (view == null) {
			return ;
		}
		ImageButton cb = (ImageButton)view.findViewById(R.id.choose_btn);
		if(ChooseContactActivity.idList.contains(id)){
			cb.setImageResource(R.drawable.icon_check_mini);
		}else{
			cb.setImageResource(R.drawable.icon_no_choice);
		}
	}
	 
}
