/*
 * Lets the user write a forum post: choose a group from a drop-down list, type a title and body,
 * insert emoticons, and attach up to six pictures from the gallery or the camera. A picture
 * reaches the grid in two steps: onActivityResult only records its file path in pathImage, and
 * onResume turns that path into an ImageItem, appends it to listitem and marks it selected.
 * listitem always starts with the add and camera tiles, so pictures sit at position 2 and up, and
 * selectImglist holds the selected positions as strings. Sending runs on background threads
 * through PostBBSHelper. When pictures are attached, the upload runs first and its success message
 * starts the post itself; every result comes back through handler on the UI thread.
 */
package com.mellavex.esenface.bbs.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellavex.esenface.BaseActivity;
import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.bbs.bean.BBSGroup;
import com.mellavex.esenface.bbs.util.PostBBSHelper;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.log.ResourceHelper;
import com.mellavex.esenface.util.ExpressionHelper;
import com.mellavex.esenface.util.adapter.GridViewAdapter;
import com.mellavex.esenface.util.adapter.ListViewAdapter;
import com.mellavex.esenface.util.bean.ImageItem;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.BitmapUtil;
import com.mellavex.esenface.util.util.NoDoubleItemClickListener;
import com.mellavex.esenface.util.util.PostImgsUtil;
import com.mellavex.esenface.util.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 *          功能说明:发表帖子页面，可支持插入、上传6张图片；可调用表情接口
 */
public class PostBBSActivity extends BaseActivity
{
	private GridView grid_pic;

	/**图片存放的容器**/
	private List<Object> listitem ;
	/**
	 * Rebuilt by each initHide call, and the grid is then pointed at the new adapter.
	 */
	private GridViewAdapter picAdapter;

	/**
	 * Body text with line breaks turned into HTML breaks; rebuilt with image markup before the
	 * post that follows an upload.
	 */
	private String content;
	/**
	 * Groups handed in by the caller; index and the popup rows refer to positions in this list.
	 */
	private List<Object> bbsgroupList = new ArrayList<Object>();

	/**
	 * Positions of the checked picture tiles, stored as decimal strings such as "2" or "5", so
	 * contains and remove compare by text and not by int.
	 */
	private List<String> selectImglist = new ArrayList<String>();
	/**
	 * Handed to the upload helper; after a successful upload each of its strings is appended to
	 * the post body.
	 */
	private List<String> ImgList = new ArrayList<String>();


	private RelativeLayout btn_img_layout;
	private RelativeLayout emotionLayout;
	
	/**
	 * Position of the current group in bbsgroupList as a string; it comes from the launching
	 * intent, changes on every pick in the popup, and is passed back to BBSActivity after a
	 * successful post.
	 */
	private String index;
	/**选择分类控件**/
	private EditText etxt_cate;
	private ImageButton img;
	private ImageButton img_cate;

	private EditText etxt_title;
	private EditText etxt_content;

	private View mPopupWindowView;
	private  PopupWindow popupWindow;
	private ListView listView;
	/**
	 * File name chosen just before the camera starts; saveCamera needs it because the camera
	 * writes to this file and the result intent is not read.
	 */
	private String photoName;
	/**
	 * Set by onActivityResult and used up by the next onResume, which clears it so the same
	 * picture is not added twice.
	 */
	private String pathImage;
	private String groupid; 
	private ListViewAdapter groupnameAdapter;

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		//记录日志数据
		LogUtil.addLogItemToMap(LogUtil.ES_BBS_POST,"开始发表帖子");

		// The window feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		//将当前Activity加入应用Activity的栈
		EsenApplication.getInstance().addActivity(this);

		setContentView(R.layout.bbs_post);

		context = this;

		// The extras must contain "index" as a numeric string that is a valid position in
		// bbsgrouplist, because it is parsed and used to index the list below.
		index = this.getIntent().getExtras().getString("index");
		bbsgroupList = (List<Object>) this.getIntent().getSerializableExtra("bbsgrouplist");

		//初始化控件
		btn_img_layout = (RelativeLayout) findViewById(R.id.rl_pic);
		grid_pic = (GridView) findViewById(R.id.grid_img);


		img = (ImageButton) findViewById(R.id.img);
		etxt_cate = (EditText) findViewById(R.id.post_cate);
		etxt_title = (EditText)findViewById(R.id.post_title);
		// Both fields get a watcher that limits their length to the constants for title and body.
		etxt_title.addTextChangedListener(Util.setMaxEditCount(etxt_title, Constants.MAX_TITLECOUNT, context));
		etxt_content = (EditText)findViewById(R.id.post_content);
		etxt_content.addTextChangedListener(Util.setMaxEditCount(etxt_content, Constants.MAX_TOPICCOUNT, context));
		img_cate = (ImageButton)findViewById(R.id.cate_img);

		//初始化表情控件
		emotionLayout = (RelativeLayout) findViewById(R.id.in_emotion);
		//初始化表情
		ExpressionHelper ehelper = new ExpressionHelper(context);
		ehelper.initEmotionLayout(emotionLayout, etxt_content);


		// Preselects the group the caller was showing, so a post can be sent without opening the
		// menu.
		groupid = ((BBSGroup)bbsgroupList.get(Integer.parseInt(index))).getGroupid();
		etxt_cate.setText(((BBSGroup)bbsgroupList.get(Integer.parseInt(index))).getGroupName());

		etxt_cate.setOnFocusChangeListener(focuslistener);
		etxt_title.setOnFocusChangeListener(focuslistener);
		etxt_content.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the body hides the picture and emoticon panels; returning false lets
				// the EditText still handle the touch and show the keyboard.
				btn_img_layout.setVisibility(View.GONE);
				emotionLayout.setVisibility(View.GONE);
				return false;
			}
		});

		initHide();
		initData();
	}

	private void initData(){
		// 初始化分类名称容器
		groupnameAdapter = new ListViewAdapter(context, bbsgroupList);
		groupnameAdapter.setListItemView(new ListViewAdapter.ListItemView(){

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent, List<Object> list,LayoutInflater mInflater) {
				View v = null;
				if (mInflater != null) {
					v = mInflater.inflate(R.layout.new_bbsgroup_listitem, null);
					TextView cate = (TextView) v.findViewById(R.id.cate);
					cate.setText(((BBSGroup)bbsgroupList.get(position)).getGroupName());
					// Greys the row of the group chosen when the activity opened, or chosen later,
					// so the popup shows the current choice.
					if(position == Integer.parseInt(index)){
						cate.setBackgroundColor(Color.LTGRAY);
					}
					

				}
				return v;
			}
		});

		// 选择菜单
		mPopupWindowView =LayoutInflater.from(context).inflate(R.layout.new_bbsgroup_cate,null);
		listView = (ListView) mPopupWindowView.findViewById(R.id.cate_list);
		listView.setBackgroundResource(R.drawable.tab_cate_listview_border);
		listView.setAdapter(groupnameAdapter);
		listView.setOnItemClickListener(cateOnClickListener);
		//下拉分类菜单
		popupWindow = new PopupWindow(mPopupWindowView,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.update();
	}

	/**
	 * 初始化图片选择和拍照
	 */
	private void initHide()
	{

		// Resets the grid to the two action tiles, add from gallery at position 0 and camera at
		// position 1, and rebuilds the adapter around this new list.
		listitem = new ArrayList<Object>();

		ImageItem aimg = new ImageItem();
		aimg.setImageItem(R.drawable.icon_add);
		listitem.add(aimg);

		ImageItem cimg = new ImageItem();
		cimg.setImageItem(R.drawable.icon_camera);
		listitem.add(cimg);

		initGridAdapter();

	}

	/**
	 * 初始化GridView
	 */
	private void initGridAdapter() {
		picAdapter = new GridViewAdapter(context, listitem);

		picAdapter.setGridItemView(new GridViewAdapter.GridItemView(){

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent, List<Object> list,LayoutInflater mInflater) {
				View v = null;
				if (mInflater != null) {
					v = mInflater.inflate(R.layout.page_bbs_griditem_addpic, null);
					final ImageView imageView = (ImageView) v.findViewById(R.id.imageView1);
					final ImageButton btn = (ImageButton) v.findViewById(R.id.check);
					// The cell's position as a string, so it matches the format kept in
					// selectImglist.
					final String index = Integer.toString(position);
					// Four columns share the parent width after 15dp of spacing; for example, a
					// 1080px parent at density 3 gives (1080 - 45) / 4 = 258px per cell.
					int width = (parent.getWidth() - Util.dip2px(3*5f, context))/4;
					ImageItem img = (ImageItem) list.get(position);

					if(position!=0&&position!=1){
						// Picture tiles decode their bitmap again from the stored path each time
						// the cell is built, so listitem keeps only paths and sizes.
						imageView.setImageBitmap(BitmapUtil.decodeFileBmp(img.getImagePath()));
						imageView.setLayoutParams(new RelativeLayout.LayoutParams(width,width));
						
						if(selectImglist.contains(index)){
							btn.setImageResource(R.drawable.icon_check_mini);
						}else{
							btn.setImageResource(R.drawable.icon_no_choice);
						}
						v.setOnTouchListener(new View.OnTouchListener() {
							
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// Toggles this tile's entry in selectImglist and its check icon;
								// returning false lets the grid's own click handling go on.
								if(selectImglist.contains(index)){
									btn.setImageResource(R.drawable.icon_no_choice);
									selectImglist.remove(index);
								}else{
									btn.setImageResource(R.drawable.icon_check_mini);
									selectImglist.add(index);
								}
								return false;
							}
						});

					}else{
						// The two action tiles have no check box and show their icon as the
						// background.
						btn.setVisibility(View.GONE);
						imageView.setBackgroundResource(img.getImageItem());
					}
					v.setLayoutParams(new AbsListView.LayoutParams(width, Util.dip2px(80f, context)));

				}
				return v;
			}
		});

		grid_pic.setNumColumns(4);
		grid_pic.setGravity(Gravity.CENTER);
		grid_pic.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid_pic.setAdapter(picAdapter);

		grid_pic.setOnItemClickListener(picGridClicklistener);
		grid_pic.setOnItemLongClickListener(deleteLongClickListener);
	}

	@Override
	protected void onResume(){
		super.onResume();
		if(!TextUtils.isEmpty(pathImage)){

			// The text after the last slash becomes the picture's name.
			String[]   s = pathImage.split("\\/");
			String imagename = s[s.length-1];
			//对获取到的图片，限制大小压缩小分辨率
			Bitmap addbmp =BitmapUtil.resizeImg(pathImage);
			if(addbmp!=null){
				// The size is converted to dip and halved when either side is over 450; for
				// example, 1200px at density 2 is 600dip and is stored as 300.
				int width = Util.px2dip(addbmp.getWidth(), context);
				int height = Util.px2dip(addbmp.getHeight(), context);
				if(width>450||height>450){
					width = (int) (width*0.5);
					height= (int) (height*0.5);
				}
				addbmp.recycle();
				System.gc();

				ImageItem img = new ImageItem();
				img.setImagePath(pathImage);
				img.setImageName(imagename);
				img.setHeight(height);
				img.setWidth(width);
				listitem.add(img);
				// A new picture is selected by default, using its position as the last entry of
				// listitem.
				selectImglist.add(new StringBuilder().append(listitem.size()-1).toString());
			}

			picAdapter.notifyDataSetChanged();
			pathImage = null;//记得在读取完成后置空

		}
	}

	/*******************************************************选择分类*****************************************************************/

	View.OnFocusChangeListener focuslistener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// While the category or title field has focus, both panels are hidden and the img
			// button stops taking clicks; losing focus turns the button back on.
			if(hasFocus){
				btn_img_layout.setVisibility(View.GONE);
				emotionLayout.setVisibility(View.GONE);
				img.setClickable(false);
			}else{
				img.setClickable(true);
			}

		}
	};

	NoDoubleItemClickListener cateOnClickListener = new NoDoubleItemClickListener(){

		@Override
		public void onNoDoubleItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			btn_img_layout.setVisibility(View.GONE);
			emotionLayout.setVisibility(View.GONE);

			// Picking a row updates the target group id, the shown name and index, then closes the
			// menu.
			BBSGroup group = (BBSGroup) bbsgroupList.get(position);
			groupid =group.getGroupid();

			String groupname =group.getGroupName();
			etxt_cate.setText(groupname);
			index = Integer.toString(position);
			popupWindow.dismiss();

		}
	};

	// 选择分类菜单
	public void showMenuHandler(View view){
		if (!popupWindow.isShowing())
		{
			// Drops the menu below the category button, moved 75dp to the left; a second call
			// while it is showing closes it.
			popupWindow.showAsDropDown(img_cate, -Util.dip2px(75f, context), 0);
		}
		else
		{
			popupWindow.dismiss();
		}
	}

	/*******************************************************插图片*****************************************************************/

	// 插图片按钮
	public void insertPicHandler(View view){
		// Only one panel is open at a time: showing or hiding the picture panel always hides the
		// emoticon panel.
		emotionLayout.setVisibility(View.GONE);
		if(btn_img_layout.getVisibility() == View.VISIBLE){
			btn_img_layout.setVisibility(View.GONE);
		}else{
			btn_img_layout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 点击GridView：第一项从相册选图，第二项拍照
	 */
	NoDoubleItemClickListener picGridClicklistener = new NoDoubleItemClickListener(){

		@Override
		public void onNoDoubleItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Eight entries means the two action tiles plus six pictures, so both action tiles are
			// refused at that point; taps on picture tiles fall through and do nothing here.
			if(listitem.size()==8&&(position==0||position==1)){
				Util.showToast(context, "图片数6张已满");
			}else{
				if(position==0){
					Intent i = new Intent();
					i.setType("image/*");
					i.setAction(Intent.ACTION_PICK);
					i.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(i, PostBBSHelper.IMAGE_OPEN);
				}else if(position==1){
					//判断sd卡是否挂载
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
						photoName = PostImgsUtil.getImgName();
						File file=new File(PostImgsUtil.PHOTO_FILE);//setup file path
						if (!file.exists()) {
							file.mkdirs();// 生成文件夹
						}
						Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
						// Keeps asking for a name until it is non-empty, so the camera output
						// never points at the folder itself.
						while(photoName.equals("")){
							photoName = PostImgsUtil.getImgName();
						}
						File f = new File(file, photoName);//setup file name
						Uri u = Uri.fromFile(f);
						intent.putExtra("orientation", 0);
						// The camera writes the full picture to this file; saveCamera later
						// rebuilds the same path from photoName.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
						startActivityForResult(intent, PostBBSHelper.CAMERA_OPEN); 
					}else{
						Util.showToast(context, "请检查SD卡");
					}

				}

			}

		}

	};

	// 长按已添加的图片弹出删除确认
	AdapterView.OnItemLongClickListener deleteLongClickListener = new AdapterView.OnItemLongClickListener()
	{
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id)
		{
			// Only picture tiles can be removed; the two action tiles ignore long presses.
			if(position!=0&&position!=1)
				dialog(position);
			return false;


		}
	};


	protected void dialog(final int position)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("确认移除已添加图片吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// Removing a tile shifts every later tile down by one, so the stored positions are
				// fixed to match: with "2" and "4" selected, deleting position 3 leaves "2" and
				// "3".
				listitem.remove(position);
				if(selectImglist.contains(Integer.toString(position))){
					selectImglist.remove(Integer.toString(position));			
				}
				
				//删除后，GridView选中的照片要动态减一，保证显示正确
				for(int i = 0;i < selectImglist.size();i++){
					int index = Integer.parseInt(selectImglist.get(i));
					if(index > position){
						selectImglist.set(i, Integer.toString(index-1));
					}
				}

				picAdapter.notifyDataSetChanged();
			}
		});
		builder.setNegativeButton("取消",new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// Results that were cancelled or failed are ignored, so pathImage stays empty and onResume
		// adds nothing.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			case PostBBSHelper.IMAGE_OPEN:
				choosePic(data);
				break;
			case PostBBSHelper.CAMERA_OPEN:
				saveCamera(data);
				break;
			}
		}

	}

	/**
	 * 选图片
	 * @param data
	 */
	private void choosePic(Intent data){
		Uri uri = data.getData();

		// Only a URI with an authority is looked up in the media store; the DATA column gives the
		// file path that onResume reads.
		if (!TextUtils.isEmpty(uri.getAuthority())){

			Cursor cursor = getContentResolver().query(uri,new String[] { MediaStore.Images.Media.DATA }, null, null, null);

			if (null == cursor)
			{
				return;
			}
			cursor.moveToFirst();
			pathImage = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		}
	}

	/**
	 * 拍照获取图片
	 */
	private void saveCamera(Intent data) {
		// The intent data is not used; the path comes from the name the camera was told to write
		// to.
		File f = new File(PostImgsUtil.getImgAbusolutePath(photoName));
		pathImage = f.getAbsolutePath();
	}

	/******************************************************发送主题*****************************************************************/
	// 要保证先上传图片
	public void postHandler(View v) {
		// Nothing is sent while offline, and an empty title or body stops sending before any
		// thread starts.
		if(Constants.isNetConnect){

			int length = listitem.size();
			content = etxt_content.getText().toString();
			//针对显示效果做一点点处理
			if(content.contains("\n")){
				content = content.replaceAll("\n", "<br/>");
			}

			if(etxt_title.getText().toString().equals("")){
				Util.showToast(context, "请输入标题");
			}else if(content.equals("")){
				Util.showToast(context, "请输入内容");
			}else{
				// Two entries means only the action tiles, so the post goes straight out;
				// otherwise pictures are uploaded first, and SUCCESS_UPLOAD_IMG sends the post.
				if(length==2){
					PostBBSHelper helper = new PostBBSHelper(handler,groupid,content);
					new Thread(helper.getPostBBSRunnable(etxt_title.getText().toString())).start();
				}else{
					Util.showProgressDialog(context, "", "正在上传图片，请等待");
					PostBBSHelper helper = new PostBBSHelper(ImgList,selectImglist,listitem,handler);
					new Thread(helper.getUploadImgRunnable()).start();
				}
			}

		}else{
			Util.showToast(context, "sorry,您处于离线状态...");
		}
	}

	/**
	 * Created on the UI thread, so messages sent by PostBBSHelper's background threads are handled
	 * here, where views can be touched.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			switch(msg.what)
			{
			case PostBBSHelper.SUCCESS_UPLOAD_IMG: // 图片上传成功
				Util.dismissProgressDialog();
				//在提交表单时隐藏图片区域以及表情区域
				btn_img_layout.setVisibility(View.GONE);
				emotionLayout.setVisibility(View.GONE);
				//在上传成功提交时清空所有图片
				int j = listitem.size()-1;
				for(int i = 1;i<j;i++){
					listitem.clear();
					initHide();
				}

				selectImglist.clear();

				//将图片与正文用<br>分隔
				content = etxt_content.getText().toString();
				if(content.contains("\n")){
					content = content.replaceAll("\n", "<br/>");
				}
				content += "<br>";
				
				int count = ImgList.size();
				for(int i =0;i<count;i++){
					String img = ImgList.get(i);
					content +=img;
				}
				

				PostBBSHelper helper = new PostBBSHelper(handler,groupid,content);

				new Thread(helper.getPostBBSRunnable(etxt_title.getText().toString())).start();
				break;
			case PostBBSHelper.SUCCESS_POST: // 发帖成功
				Util.showToast(context, "发表成功");
				//使软键盘消失
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(getWindow().getDecorView()
							.getWindowToken(), 0); 
				}
				Bundle b = msg.getData();
				LogUtil.addLogItemToMap(LogUtil.ES_BBS_POST,"发帖","发帖成功");
				// The new topic id, if the message carries one, ties the log entry to the created
				// topic before the log is written out.
				if(b!=null){
					
					String tid = b.getString("tid");
					LogUtil.updateLogItemByOperId(true, LogUtil.ES_BBS_POST,ResourceHelper.getTopicResourceId(groupid,tid), etxt_title.getText().toString());
				}
				LogUtil.addLogItemToTable(LogUtil.ES_BBS_POST);
				//提交成功后返回讨论区主页
				Intent intent = new Intent(context,BBSActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("currentGroupIndex", index);
				bundle.putString("serverId", Constants.serverId);
				bundle.putString("serverUrl", Constants.serverUrl);
				intent.putExtras(bundle);
				startActivity(intent);
				PostBBSActivity.this.finish();
				break;
			case PostBBSHelper.FAIL_POST: // 发帖失败
				Util.dismissProgressDialog();
				Util.showToast(context, "发表失败");
				LogUtil.addLogItemToMap(LogUtil.ES_BBS_POST, "发帖", "发帖失败", "", 3);
				LogUtil.addLogItemToTable(LogUtil.ES_BBS_POST);				
				break;

			}
			super.handleMessage(msg);
		}

	};
	/**************************************************通用按钮**********************************************************************/
	public void backHandler(View view){
		onBackPressed();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only the first back event is turned into onBackPressed; key repeats and other keys go to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onDestroy() {
		// Removes every view from the window before the activity is destroyed, then writes the
		// entry and exit log.
		ViewGroup view = (ViewGroup) getWindow().getDecorView();
		view.removeAllViews();
		System.gc();
		super.onDestroy();
		LogUtil.addLogItemToTable(LogUtil.ES_BBS_POST_IN_OUT);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void prePage() {
		// Goes back only when neither the emoticon nor the picture panel is open.
		if(emotionLayout.getVisibility()!=View.VISIBLE&&btn_img_layout.getVisibility()!=View.VISIBLE){
			onBackPressed();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the inherited gesture detector first, and then on to normal
		// dispatch.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	public void selectExpressionHandler(View view){
		// Opening or closing the emoticon panel always hides the picture panel, mirroring
		// insertPicHandler.
		btn_img_layout.setVisibility(View.GONE);
		if(emotionLayout.getVisibility()==View.VISIBLE){
			emotionLayout.setVisibility(View.GONE);
		}else{
			emotionLayout.setVisibility(View.VISIBLE);
		}
	}
}
