/*
 * Shows the message history of one message group and lets the user write a reply, attach pictures
 * from the album or the camera, and change who is in the group. The intent supplies the group id.
 * Members come from InterMessageDao, and MsgToSomeHelper fills chatInfoList with the messages; the
 * list adapter and both broadcast receivers share that list. Sending and member updates go through
 * MsgToSomeHelper, and the outcome comes back as MsgConst codes to the shared handler. A picked or
 * captured image passes from onActivityResult into localPhotoPath, and onResume then turns it into
 * a grid item with a selected index.
 */
package com.mellavex.esenface.interletter.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellavex.esenface.BaseActivity;
import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.interletter.adapter.ChatMsgViewAdapter;
import com.mellavex.esenface.interletter.dao.InterMessageDao;
import com.mellavex.esenface.interletter.dto.ChatInfo;
import com.mellavex.esenface.interletter.dto.InterMessageGroup;
import com.mellavex.esenface.interletter.util.InterLetterListHelper;
import com.mellavex.esenface.interletter.util.MsgConst;
import com.mellavex.esenface.interletter.util.MsgToSomeHelper;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.ExpressionHelper;
import com.mellavex.esenface.util.adapter.GridViewAdapter;
import com.mellavex.esenface.util.bean.ImageItem;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.BitmapUtil;
import com.mellavex.esenface.util.util.NoDoubleClickListener;
import com.mellavex.esenface.util.util.NoDoubleItemClickListener;
import com.mellavex.esenface.util.util.PostImgsUtil;
import com.mellavex.esenface.util.util.Util;
import com.mellavex.esenface.view.FlowLayout;
import com.esenutil.log.LogItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 消息详情
 */
public class MsgToSomeActivity extends BaseActivity {
	private ChatMsgViewAdapter msgAdapter;
	private FlowLayout mFlowLayout;
	/**
	 * Holds grid positions as decimal strings, not file paths, so they must be shifted whenever an
	 * earlier grid item is removed.
	 */
	private List<String> selectedImgList = new ArrayList<String>();// 选中的图片
	private List<String> imgList = new ArrayList<String>();
	private EditText editMsg;
	private TextView contactNameTxt, numTxt;
	private ListView msgHistoryLv;
	private ImageView editContactBtn;
	private RelativeLayout picRelativeLayout;// 发图片父布局
	private RelativeLayout emotionLayout;//添加表情的父布局
	private GridView picGv;// 图片网格
	private Button saveContactBtn;
	private String msgId, msgSendDate, gid, contactIdsOld, contactIds,
			contactNamesOld, contactNames, msgContent;
	private ArrayList<String> listContactIdOld, listContactNameOld, listContactId, listContactName;
	private Context context;
	private GridViewAdapter gridAdapter;
	private List<Object> imageItemList;
	private String localPhotoPath, cameraPhotoName;
	private ImageButton selectPicImgBtn;
	/**
	 * isContactFlowlayoutShowing and editContactFlag only get initial values; no method here reads
	 * or writes them.
	 */
	private boolean editContactFlag = true, isContactFlowlayoutShowing = false;
	/**
	 * chatInfoList is the one list instance bound to msgAdapter; it is cleared and refilled in
	 * place, never replaced, so the adapter keeps seeing it.
	 */
	private List<ChatInfo> chatInfoList = new ArrayList<ChatInfo>(), picList = new ArrayList<ChatInfo>();
	private Receiver updateMsgReceiver;
	/**
	 * Every receiver registered in onAttachedToWindow is recorded here so that
	 * onDetachedFromWindow can unregister each one.
	 */
	private List<ListReceiver> listReceivers = new ArrayList<ListReceiver>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.internalmsg_post_to_some);
		EsenApplication.getInstance().addActivity(this);

		context = this;
		// initUI must run first: it sets gid and contactIds, which the helper below needs to load
		// this group's messages into chatInfoList.
		initUI();
		MsgToSomeHelper helper = new MsgToSomeHelper(gid, contactIds, chatInfoList, context);
		helper.initData();
		// Runs after initData so the adapter is built over the filled list. initHide then creates
		// imageItemList, which postHandler and onResume read.
		setListView();
		initHide();
		registerBroadcastToUpdateMsg();
		LogUtil.addLogItemToMap(LogUtil.ES_INTERLETTER_DETAIL, "进入消息详情列表");
	}

	private void initUI() {
		mFlowLayout = (FlowLayout) findViewById(R.id.flow);
		contactNameTxt = (TextView) findViewById(R.id.contact_name);
		numTxt = (TextView) findViewById(R.id.num);
		msgHistoryLv = (ListView) findViewById(R.id.msg_history_lv);
		editMsg = (EditText) findViewById(R.id.etxt_msg);
		editMsg.addTextChangedListener(Util.setMaxEditCount(editMsg,
				Constants.MAX_REPLYCOUNT, context));
		emotionLayout = (RelativeLayout) findViewById(R.id.in_emotion);
		ExpressionHelper ehelper = new ExpressionHelper(context);
		ehelper.initEmotionLayout(emotionLayout, editMsg);
		picRelativeLayout = (RelativeLayout) findViewById(R.id.rl_pic);
		picGv = (GridView) findViewById(R.id.grid_img);
		selectPicImgBtn = (ImageButton) findViewById(R.id.pic);
		editContactBtn = (ImageView) findViewById(R.id.edit_contact);
		saveContactBtn = (Button) findViewById(R.id.save_contact_btn);

		Intent intent = getIntent();
		// Throws if the intent carries no extras; every launcher must put a "gid" string in the
		// bundle.
		gid = intent.getExtras().getString("gid");

		// 获取联系人数据
		InterMessageDao msgDao = new InterMessageDao();
		InterMessageGroup group = msgDao.findMsgGroupById(gid);
		contactIds = group.getContactIds();
		contactNames = group.getContactNames();
		listContactId = MsgToSomeHelper.getArrayListFromString(contactIds);
		listContactName = MsgToSomeHelper.getArrayListFromString(contactNames);
		// Kept for a failed member update to go back to.
		listContactIdOld = new ArrayList<String>(listContactId);
		listContactNameOld = new ArrayList<String>(listContactName);
		contactIdsOld = contactIds;
		contactNamesOld = contactNames;
		numTxt.setText(listContactId.size() + "人");
		contactNameTxt.setText(contactNames);

		// Returns false, so the EditText still gets the touch and can focus or show the keyboard
		// after the two panels close.
		editMsg.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				picRelativeLayout.setVisibility(View.GONE);
				emotionLayout.setVisibility(View.GONE);
				return false;
			}      	
        });
		
		// Closes any open panel and the soft keyboard when the history is touched. Returning false
		// leaves scrolling to the list.
		msgHistoryLv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (picRelativeLayout.getVisibility() == View.VISIBLE) {
					picRelativeLayout.setVisibility(View.GONE);
				}
				if (emotionLayout.getVisibility() == View.VISIBLE) {
					emotionLayout.setVisibility(View.GONE);
				}
				Util.putAwaySoftKeyboard(context, v);
				return false;
			}
		});
	}

	/**
	 * Called on POST_MSG_SUCCESS. It asks InterLetterListHelper to fetch messages from the server,
	 * passing this activity's handler so the results come back to the same switch.
	 */
	protected void sendSuccess() {
		InterLetterListHelper helper = new InterLetterListHelper(context, handler);
		helper.getInterLetterFromServer();
	}

	/**
	 * 显示消息列表
	 */
	private void setListView() {
		MsgToSomeHelper.removeMsgWithOnlyPic(chatInfoList);
		msgAdapter = new ChatMsgViewAdapter(this, chatInfoList, 1);
		// A new ChatMsgViewAdapter is created on every call, so a reload from the handler or the
		// receiver replaces the old adapter rather than notifying it.
		msgHistoryLv.setAdapter(msgAdapter);
		msgHistoryLv.setSelection(130);
	}
	
	/**
	 * 更新消息列表
	 */
	protected void updateListView() {
		MsgToSomeHelper.removeMsgWithOnlyPic(chatInfoList);
		// Reuses the existing adapter and scrolls to the last item. With an empty list the index
		// is -1.
		msgAdapter.setList(chatInfoList);
		msgAdapter.notifyDataSetChanged();
		msgHistoryLv.setSelection(chatInfoList.size() - 1);
	}

	/**
	 * 点击"编辑"时，跳转到联系人选择页面
	 * @param view
	 */
	public void editContactHandler(View view) {
		turnToChooseContactActivity();
		editContactBtn.setVisibility(View.VISIBLE);
		saveContactBtn.setVisibility(View.GONE);
	}

	/**
	 * Passes the current members as ArrayLists, the type Bundle.putStringArrayList requires, then
	 * finishes this screen. REORDER_TO_FRONT brings an existing ChooseContactActivity forward
	 * instead of stacking a new one.
	 */
	private void turnToChooseContactActivity() {
		Intent intent = new Intent(context, ChooseContactActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("gid", gid);
		bundle.putStringArrayList("idList", listContactId);
		bundle.putStringArrayList("captionList", listContactName);// 传递过去的必须是ArrayList<String>类型的数据
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}
	
	/**
	 * 点击"完成"的响应事件，保存联系人修改
	 * @param view
	 */
	public void saveContactHandler(View view) {
		mFlowLayout.setVisibility(View.GONE);
		editContactBtn.setVisibility(View.VISIBLE);
		contactNameTxt.setVisibility(View.VISIBLE);
		contactNameTxt.setText(contactNames);
		MsgToSomeHelper helper = new MsgToSomeHelper(context, handler);
		helper.updateMsgGroup(gid, listContactId, listContactName, handler);
	}
	/**
	 * 显示可删除的联系人按钮
	 */
	private void showDeleteContactFlowlayout() {
		contactNameTxt.setVisibility(View.GONE);
		mFlowLayout.setVisibility(View.VISIBLE);
		// Returns on an empty list only after the flow layout is already visible.
		if (listContactId == null || listContactId.size() <= 0) {
			return;
		}
		for (int i = 0; i < listContactId.size(); i++) {
			final Button contactBtn = new Button(this);
			// The id equals the loop index, so getId below reads the same position as i. This
			// assumes both lists have the same length and order.
			contactBtn.setId(i);
			final String id = listContactId.get(i);
			final String name = listContactName.get(contactBtn.getId());

			contactBtn.setOnClickListener(new NoDoubleClickListener() {
				@Override
				public void onNoDoubleClick(View v) {
					contactBtn.setVisibility(View.GONE);
					removeData(id, name);
				}
			});
			contactBtn.setText(listContactName.get(i));
			contactBtn.setBackgroundResource(R.drawable.btn_add_contacts);
			mFlowLayout.addView(contactBtn, getLayoutParams());
		}
	}

	/**
	 * 设置Button的属性
	 * @return
	 */
	public FlowLayout.LayoutParams getLayoutParams() {
		// Only the height is in dp: 32 is converted to pixels, while the margins are raw pixel
		// values.
		FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, Util.dip2px(32, context));
		params.leftMargin = 5;
		params.rightMargin = 5;
		params.topMargin = 10;
		params.bottomMargin = 10;
		return params;
	}
	/**
	 * 删除数据
	 * @param id
	 * @param name
	 */
	protected void removeData(String id, String name) {
		if (listContactId != null && listContactId.size() > 0) {
			listContactId.remove(id);
			listContactName.remove(name);
		}
		if (listContactId != null) {
			numTxt.setText(listContactId.size() + "人");
		}
		contactIds = MsgToSomeHelper.listToString(listContactId);
		contactNames = MsgToSomeHelper.listToString(listContactName);
	}

	/**
	 * 编辑发送消息响应事件
	 * @param view
	 */
	public void postHandler(View view) {
		// 检查网络
		if (!Constants.isNetConnect) {
			Util.showToast(context, "未连接上服务器");
		} else {
			// A new id and timestamp are made on every tap before the contact check. A press that
			// is rejected still replaces the previous values.
			msgId = String.valueOf(UUID.randomUUID());
			msgSendDate = Util.getCurrentTime();
			if (Util.isNullOrEmpty(contactIds)) {
				Util.showToast(context, "请选择联系人");
				return;
			}
			// 判断是否选择图片
			msgContent = editMsg.getText().toString();
			// initHide always puts the album and camera tiles in the list, so a size of 2 means no
			// picture has been added.
			if (imageItemList.size() == 2) {// 没有图片
				sendInterLetter(msgContent);
			} else {
				// Upload runs on a new thread built from the current picture lists. The progress
				// dialog stays up until the handler receives POST_WITH_PHOTO or a failure code.
				Util.showProgressDialog(context, "", "正在上传图片，请等待");
				MsgToSomeHelper helper = new MsgToSomeHelper(picList, imgList, selectedImgList, imageItemList, msgId, msgSendDate, handler);
				new Thread(helper.getSendInterLetterWithPicRunnable(gid)).start();
			}
		}
	}

	private void sendInterLetter(String msgText) {
		// 发消息详情，接收人中不用包含当前用户
		int index = listContactId.indexOf(Constants.userId);
		if (index != -1) {
			listContactId.remove(index);
			listContactName.remove(index);
		}
		// 发送消息
		MsgToSomeHelper helper = new MsgToSomeHelper(MsgToSomeHelper.listToString(listContactId), MsgToSomeHelper.listToString(listContactName), handler, msgContent, msgSendDate);
		new Thread(helper.getSendInterLetterRunnable(msgText)).start();
	}
	
	/**
	 * Created on the activity's thread, so the background runnables can hand results back here and
	 * UI changes stay on that thread. Every message, whatever its code, first records the send log
	 * item with the sender and current contactIds.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LogUtil.addLogItemToMap(LogUtil.ES_INTERLETTER_SEND, "发送消息");
			LogItem logItem = LogUtil.LogMap.get(LogUtil.ES_INTERLETTER_SEND);
			logItem.setOpDetail("发送人Id:" + Constants.userId + "接收人Id:" + contactIds);
			switch (msg.what) {
				case MsgConst.UPDATE_UI_LISTVIEW:
					// The list is refilled in place and then rebound, the same reload the
					// broadcast Receiver does.
					chatInfoList.clear();
					MsgToSomeHelper helper2 = new MsgToSomeHelper(gid, contactIds, chatInfoList, context);
					helper2.initData();
					setListView();
					break;
				case MsgConst.POST_WITH_PHOTO: // 图片上传完成
					Util.dismissProgressDialog();
					picRelativeLayout.setVisibility(View.GONE);
					emotionLayout.setVisibility(View.GONE);
					// Once cleared the list has size 0, so the loop body runs at most once.
					// initHide rebuilds the list with the two fixed tiles.
					for (int j = 1; j < imageItemList.size() - 1; j++) {
						imageItemList.clear();
						initHide();
					}
					selectedImgList.clear();
					msgContent = editMsg.getText().toString();
					// Appends each uploaded image entry straight after the typed text, with no
					// separator. For example, text "hi" and entries A and B give "hiAB".
					for (int i = 0; i < imgList.size(); i++) {
						String img = imgList.get(i);
						msgContent += img;
					}
					sendInterLetter(editMsg.getText().toString());
					updateListView();
					break;
				case MsgConst.POST_WITH_NO_PHOTO:
					imageItemList.clear();
					initHide();
					updateListView();
					editMsg.setText("");
					break;
				case MsgConst.POST_WITH_PHOTO_FAIL:
				case MsgConst.POST_MSG_FAIL:
					Util.dismissProgressDialog();
					MsgToSomeHelper helper = new MsgToSomeHelper(context);
					helper.showErrorMsg(msg);
					logItem.setOpResult("发送消息失败");
					LogUtil.addLogItemToTable(LogUtil.ES_INTERLETTER_SEND, false);
					break;
				case MsgConst.POST_MSG_SUCCESS:	//发送成功
					sendSuccess();
					editMsg.setText("");
					logItem.setOpResult("发送消息成功");
					LogUtil.addLogItemToTable(LogUtil.ES_INTERLETTER_SEND, false);
					break;
				case MsgConst.UPDATE_GROUP_SUCCESS:
					saveContactBtn.setVisibility(View.GONE);
					break;
				case MsgConst.UPDATE_GROUP_FAIL:
					// Assigns the saved copies themselves, so later edits to the current lists
					// also change the saved ones.
					listContactId = listContactIdOld;
					listContactName = listContactNameOld;
					contactIds = contactIdsOld;
					contactNames = contactNamesOld;
					Util.showToast(context, "修改失败");
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Makes the picture button unclickable while the focused view keeps focus and clickable again
	 * when it loses it. No view in this class is given this listener.
	 */
	View.OnFocusChangeListener focuslistener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				selectPicImgBtn.setClickable(false);
			} else {
				selectPicImgBtn.setClickable(true);
			}
		}
	};

	/**
	 * 发图片按钮初始化
	 */
	private void initHide() {
		// A new list and adapter are made on each call, so earlier grid items and their adapter
		// are dropped. Positions 0 and 1 are always the album and camera tiles, and pictures start
		// at position 2.
		imageItemList = new ArrayList<Object>();
		ImageItem aimg = new ImageItem();
		aimg.setImageItem(R.drawable.icon_add);
		imageItemList.add(aimg);
		ImageItem cimg = new ImageItem();
		cimg.setImageItem(R.drawable.icon_camera);
		imageItemList.add(cimg);
		gridAdapter = new GridViewAdapter(context, imageItemList);
		gridAdapter.setGridItemView(new GridViewAdapter.GridItemView() {
			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent, List<Object> list,
					LayoutInflater layoutInflater) {
				View view = null;
				if (layoutInflater != null) {
					view = layoutInflater.inflate(
							R.layout.page_bbs_griditem_addpic, null);
					ImageView imageView = (ImageView) view
							.findViewById(R.id.imageView1);
					final ImageButton btn = (ImageButton) view
							.findViewById(R.id.check);
					final String index = Integer.toString(position);
					ImageItem img = (ImageItem) list.get(position);
					// Divides the grid width, minus 15dp, by the four columns. For example, a
					// 1080px grid at density 3 gives (1080 - 45) / 4 = 258px per tile.
					int itemW = (parent.getWidth() - Util.dip2px(15, context)) / 4;
					if (position == 0 || position == 1) {
						btn.setVisibility(View.GONE);
						imageView.setBackgroundResource(img.getImageItem());
					} else {
						imageView.setImageBitmap(BitmapUtil
								.decodeFileBmp(img.getImagePath()));
						imageView.setLayoutParams(new RelativeLayout.LayoutParams(
								itemW, itemW));
						if (selectedImgList.contains(index)) {
							btn.setImageResource(R.drawable.icon_check_mini);
						} else {
							btn.setImageResource(R.drawable.icon_no_choice);
						}
						// A touch toggles the position string in selectedImgList and the check
						// icon. Returning false lets the grid still handle the click and long
						// click.
						view.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (selectedImgList.contains(index)) {
									btn.setImageResource(R.drawable.icon_no_choice);
									selectedImgList.remove(index);
								} else {
									btn.setImageResource(R.drawable.icon_check_mini);
									selectedImgList.add(index);
								}
								return false;
							}
						});
					}
					view.setLayoutParams(new AbsListView.LayoutParams(itemW,
							Util.dip2px(80, context)));
				}
				return view;
			}
		});
		picGv.setNumColumns(4);
		picGv.setGravity(Gravity.CENTER);
		picGv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		picGv.setAdapter(gridAdapter);
		picGv.setOnItemClickListener(picGridClicklistener);
		picGv.setOnItemLongClickListener(deleteLongClickListener);
	}

	NoDoubleItemClickListener picGridClicklistener = new NoDoubleItemClickListener() {
		@Override
		public void onNoDoubleItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// With the two fixed tiles, size 8 means six pictures are attached, so both add tiles
			// are blocked. Taps on picture tiles do nothing here.
			if (imageItemList.size() == 8 && (position == 0 || position == 1)) {
				Util.showToast(context, "图片数6张已满");
			} else {
				if (position == 0) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_PICK);
					intent.setData( MediaStore.Images.Media.EXTERNAL_CONTENT_URI);//相册
					startActivityForResult(intent, MsgConst.IMAGE_OPEN);
				}
				if (position == 1) {
					//先验证手机是否有sdcard  
					if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {  
						File dir=new File(PostImgsUtil.PHOTO_FILE);
						if(!dir.exists()){
							dir.mkdirs();
						}
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
						// The name is kept in a field because the camera writes to EXTRA_OUTPUT
						// and saveCamera rebuilds the path from this name rather than from the
						// result intent.
						cameraPhotoName = PostImgsUtil.getImgName();
						File f=new File(dir,cameraPhotoName);
						Uri u=Uri.fromFile(f);
						intent.putExtra(MediaStore.Images.Media.ORIENTATION, 0);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
						intent.putExtra("picPath",f.getAbsolutePath());
						startActivityForResult(intent, MsgConst.CAMERA_OPEN);   
		            }else{
		            	Util.showToast(context, "请检查SD卡");
		            	return;
		            }
				}
			}
		}
	};
	
	//长按删除图片
	AdapterView.OnItemLongClickListener deleteLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// The two add tiles cannot be removed; only picture positions open the confirm dialog.
			if ((position == 0) || (position == 1)) {
			} else {
				dialog(position);
			}
			return false;
		}
	};
	
	// 删除图片询问dialog
	protected void dialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("确认移除已添加图片吗？");
		builder.setTitle("提示");
		
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// After removal, every later item moves down one place. Matching selected indices
				// are shifted too: with "2" and "4" selected, removing position 3 leaves "2" and
				// "3".
				imageItemList.remove(position);
				if (selectedImgList.contains(Integer.toString(position))) {
					selectedImgList.remove(Integer.toString(position));
				}
				// 删除后，正确图片位置索引
				for (int i = 0; i < selectedImgList.size(); i++) {
					int index = Integer.parseInt(selectedImgList.get(i));
					if (index > position)
						selectedImgList.set(i, Integer.toString(index - 1));
				}
				gridAdapter.notifyDataSetChanged();
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 发图片点击事件
	 */
	public void selectPicHandler(View view) {
		emotionLayout.setVisibility(View.GONE);
		// The picture panel and the emotion panel are never open together; opening either one
		// closes the other.
		if (picRelativeLayout.getVisibility() == View.VISIBLE) {
			picRelativeLayout.setVisibility(View.GONE);
		} else {
			picRelativeLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 发表情点击事件
	 */
	public void selectExpressionHandler(View view) {
		picRelativeLayout.setVisibility(View.GONE);
		if (emotionLayout.getVisibility() == View.VISIBLE) {
			emotionLayout.setVisibility(View.GONE);
		} else {
			emotionLayout.setVisibility(View.VISIBLE);
		}
	}
	
	//相册、相机返回
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or capture leaves localPhotoPath unset, so onResume adds nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case MsgConst.IMAGE_OPEN://返回到相册
					this.choosePic(data);
					break;
				case MsgConst.CAMERA_OPEN://返回到相机
					this.saveCamera(data);
					break;
				default:
					break;
			}
		}
	}

	private void choosePic(Intent data) {
		Uri uri = data.getData();
		// Only a content URI with an authority is queried. The first row's DATA column gives the
		// file path, and a null cursor leaves localPhotoPath unchanged.
		if (!TextUtils.isEmpty(uri.getAuthority())) {
			Cursor cursor = getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA}, null, null,
					null);
			if (cursor != null) {
				cursor.moveToFirst();
				localPhotoPath = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.Media.DATA)); // 文件路径都在其中
				cursor.close();
			}
		}
	}

	private void saveCamera(Intent data) {
		File file = new File(PostImgsUtil.getImgAbusolutePath(cameraPhotoName));
		localPhotoPath = file.getAbsolutePath();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onActivityResult runs before onResume when the picker returns, so a path set there is
		// picked up here and then cleared so it is added only once.
		if (!TextUtils.isEmpty(localPhotoPath)) {
			// The image name is the last path segment: "/sdcard/DCIM/a.jpg" gives "a.jpg".
			String[] s = localPhotoPath.split("\\/");
			String imagename = s[s.length - 1];
			// 得到缩放图
			Bitmap addbmp = BitmapUtil.resizeImg(localPhotoPath);
			if (addbmp != null) {
				int width = Util.px2dip(addbmp.getWidth(), context);
				int height = Util.px2dip(addbmp.getHeight(), context);
				addbmp.recycle();
				addbmp = null;
				System.gc();
				ImageItem img = new ImageItem();
				img.setImagePath(localPhotoPath);
				img.setImageName(imagename);
				img.setHeight(height);
				img.setWidth(width);
				imageItemList.add(img);
				// The new item is last in the list, so its index is added as selected. The first
				// picture after the two tiles becomes "2".
				selectedImgList.add(imageItemList.size() - 1 + "");
			}
			gridAdapter.notifyDataSetChanged();
			localPhotoPath = null;
		}
	}

	
	//注册
	private void registerBroadcastToUpdateMsg() {
		// This receiver is registered here and unregistered in onDestroy, so it lives as long as
		// the activity.
		updateMsgReceiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.GET_SOME_MSG_RECEIVER");
		registerReceiver(updateMsgReceiver, filter);
	}

	@Override
	public void onAttachedToWindow() {
		ListReceiver updateProgressReceiver = new ListReceiver();
		listReceivers.add(updateProgressReceiver);
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.DOWNLOAD_MSG_ATTACHMENT_SERVICE");
		// Each attach adds one receiver and each detach unregisters all recorded ones, which keeps
		// registration tied to the window.
		context.registerReceiver(updateProgressReceiver, filter);
		super.onAttachedToWindow();
	}
	
	@Override
	public void onDetachedFromWindow() {
		for (int i = 0; i < listReceivers.size(); i++) {
			context.unregisterReceiver(listReceivers.get(i));
		}
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(updateMsgReceiver);
		LogUtil.addLogItemToTable(LogUtil.ES_INTERLETTER_DETAIL);
	}
	
	/******************************************手势监听返回*************************************************/
	public void backHandler(View view) {
		onBackPressed();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isReturn;
		// Only the first back event is handled; held-key repeats go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
			isReturn = true;
		} else {
			isReturn = super.onKeyDown(keyCode, event);
		}
		return isReturn;
	}
	
	@Override
	public void prePage() {
		// Goes back only when both the emotion panel and the picture panel are hidden.
		if (emotionLayout.getVisibility() != View.VISIBLE && picRelativeLayout.getVisibility() != View.VISIBLE) {
			onBackPressed();
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch is given to the gesture detector first and is then dispatched as usual, so
		// the gesture does not consume it.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	/*****************************************接收附件下载到广播*****************************************************/
	/**
	 * 监控下载附件下载进度
	 */
	class ListReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Bundle bundle = intent.getExtras();
			boolean isFinish = bundle.getBoolean("isFinish");
			// On a finished download, every message whose id equals attachmentId gets flag 1. The
			// adapter is redrawn for every broadcast, finished or not.
			if (isFinish) {
				String attachmentId = bundle.getString("attachmentId");
				for (int i = 0; i < chatInfoList.size(); i++) {
					ChatInfo chatInfo = chatInfoList.get(i);
					if (chatInfo.getId().equals(attachmentId)) {
						chatInfo.setFlag(1);
					}
				}
			}
			msgAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 收到新消息广播时刷新列表的Receiver
	 */
	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads this group's messages in place and rebinds the list, then clears the global
			// new-message flag.
			chatInfoList.clear();
			MsgToSomeHelper helper = new MsgToSomeHelper(gid, contactIds, chatInfoList, context);
			helper.initData();
			setListView();
			Constants.hasNewMsgSome = false;//设置为没有新消息
		}
	}
}
