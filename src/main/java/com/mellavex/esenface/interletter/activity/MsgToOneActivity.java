/*
 * Shows the one-to-one conversation with the sender of the InterMessage passed in the launching
 * intent, and lets the user reply with text, emoticons and up to six pictures. onCreate reads that
 * message in initUI, loads the history into chatInfoList through MsgToOneHelper, builds the list
 * adapter and the picture grid, then registers a broadcast receiver that reloads the history.
 * postHandler starts a send on a background thread, and the result comes back as message codes to
 * the shared handler, which resets the picture grid, refreshes the list and logs the outcome. The
 * picture grid holds two fixed tiles (gallery and camera) at positions 0 and 1 and picked images
 * after them. Picture picks return through onActivityResult into localPhotoPath, and onResume adds
 * that file to the grid.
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
import android.view.View.OnTouchListener;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellavex.esenface.BaseActivity;
import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.contacts.activity.ContactInfoActivity;
import com.mellavex.esenface.contacts.bean.Person;
import com.mellavex.esenface.contacts.dao.ContactDao;
import com.mellavex.esenface.interletter.adapter.ChatMsgViewAdapter;
import com.mellavex.esenface.interletter.dao.InterMessageDao;
import com.mellavex.esenface.interletter.dto.ChatInfo;
import com.mellavex.esenface.interletter.dto.InterMessage;
import com.mellavex.esenface.interletter.util.InterLetterListHelper;
import com.mellavex.esenface.interletter.util.MsgConst;
import com.mellavex.esenface.interletter.util.MsgToOneHelper;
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
import com.esenutil.log.LogItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 一对一消息列表页面，可发送消息
 */
public class MsgToOneActivity extends BaseActivity{

    /**
     * Set afresh by postHandler for each send and read later by the handler and addMsgToTable, so
     * they describe the most recent send.
     */
    private String msgId;
    private String msgSendDate;
    private String msgContent;
    /**
     * File name generated when the camera is launched; saveCamera rebuilds the photo path from it
     * because the result intent is not used for the camera case.
     */
    private String cameraPhotoName;
    /**
     * Path of a just-picked or just-taken picture, set in onActivityResult and consumed (then
     * cleared) by onResume.
     */
    private String localPhotoPath;
    private Context context;
    /**
     * Holds grid positions of checked pictures as decimal strings, e.g. "2" for the first picked
     * image; dialog renumbers them when a tile is removed.
     */
    private List<String> selectedImgList = new ArrayList<String>();//已选中图片的list
    /**
     * Passed to the picture-sending helper; after a picture upload the handler appends each entry
     * to msgContent.
     */
    private List<String> imgList = new ArrayList<String>(); // 存放图片名称信息
    private EditText editMsg;
    private ChatMsgViewAdapter msgAdapter;
    private List<ChatInfo> chatInfoList = new ArrayList<ChatInfo>();
    /**
     * Passed only to the picture-sending helper in postHandler.
     */
    private List<ChatInfo> picList = new ArrayList<ChatInfo>();
    private InterMessage msgReceived;
    private Receiver updateMsgReceiver;

    private RelativeLayout picRelativeLayout;
    private RelativeLayout emotionLayout;
    // 显示选择图片的网格
    private List<Object> imageItemList;
    private GridViewAdapter gridAdapter;

    /**
     * Every progress receiver registered in onAttachedToWindow is kept here so
     * onDetachedFromWindow can unregister each one.
     */
    private List<AttachProgressReceiver> listReceivers = new ArrayList<AttachProgressReceiver>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.internalmsg_post_to_oneperson);
        EsenApplication.getInstance().addActivity(this);
        context = MsgToOneActivity.this;
        initUI();
        // Must run after initUI, because msgReceived is only assigned there; the helper fills
        // chatInfoList, which setListView then displays.
        MsgToOneHelper helper = new MsgToOneHelper(context, chatInfoList, msgReceived);
        helper.initData();
        setListView();
        initHide();
        registerBroadcastToUpdateMsg();
        LogUtil.addLogItemToMap(LogUtil.ES_INTERLETTER_DETAIL, "进入消息详情列表");
    }

    private void initUI(){
        ListView msgHistoryLv = (ListView) findViewById(R.id.msg_history_lv);
        TextView contactNameTxt = (TextView) findViewById(R.id.contact_name);

        editMsg = (EditText) findViewById(R.id.etxt_msg);
        editMsg.addTextChangedListener(Util.setMaxEditCount(editMsg, Constants.MAX_REPLYCOUNT, context));

        picRelativeLayout = (RelativeLayout) findViewById(R.id.rl_pic);
        emotionLayout = (RelativeLayout) findViewById(R.id.in_emotion);
        ExpressionHelper ehelper = new ExpressionHelper(context);
        ehelper.initEmotionLayout(emotionLayout, editMsg);

        Intent intent = getIntent();
        // The launching intent must carry a serializable InterMessage under "msg"; without extras
        // this line throws. The message's sender is treated as the conversation partner
        // throughout.
        msgReceived = (InterMessage) intent.getExtras().getSerializable("msg");

        // Seeds the contact lists that turnToChooseContactActivity hands on, so the current
        // partner starts out chosen.
        listContactId.add(msgReceived.getSenderId());
        listContactName.add(msgReceived.getSenderName());

        contactNameTxt.setText(msgReceived.getSenderName());
        contactNameTxt.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                turnToContactInfoActivity();
            }
        });

        // Returning false lets the EditText still handle the touch, so the keyboard opens while
        // the picture and emoticon panels close.
        editMsg.setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                picRelativeLayout.setVisibility(View.GONE);
                emotionLayout.setVisibility(View.GONE);
                return false;
            }
        });

        // Tapping the history closes both panels and the soft keyboard; returning false keeps
        // normal list scrolling and clicks.
        msgHistoryLv.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (picRelativeLayout.getVisibility() == View.VISIBLE)
                    picRelativeLayout.setVisibility(View.GONE);
                if (emotionLayout.getVisibility() == View.VISIBLE)
                    emotionLayout.setVisibility(View.GONE);
                Util.putAwaySoftKeyboard(context, v);
                return false;
            }
        });
    }

    /**
     * Opens the partner's contact card; a null or empty sender id does nothing, and a sender not
     * found locally only shows a toast.
     */
    protected void turnToContactInfoActivity() {
        String userId = msgReceived.getSenderId();
        if (!Util.isNullOrEmpty(userId)){

            ContactDao cdao = new ContactDao();
            Person person;
            // The "admin" id is not looked up through ContactDao; a Person with a fixed caption is
            // built instead so the card can still open.
            if ("admin".equals(userId)) {
                person = new Person();
                person.setUserId(userId);
                person.setCaption("超级管理员");
            } else {
                person = cdao.getPersonInfoByUserId(userId);
            }

            if (person != null && !Util.isNullOrEmpty(person.getUserId())){
                Intent intent = new Intent(context, ContactInfoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("person", person);
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Util.showToast(context, "未找到对应的联系人");
            }
        }
    }

    /**
     * Guards against starting the contact chooser twice: the first call launches it and finishes
     * this screen, and later calls do nothing.
     */
    boolean editContactFlag=true;
    private ArrayList<String> listContactId = new ArrayList<String>();
    private ArrayList<String> listContactName = new ArrayList<String>();
    public void editContactHandler(View view){
        if(editContactFlag){
            turnToChooseContactActivity();
        }
        editContactFlag=false;
    }

    /**
     * Hands the current id and caption lists to ChooseContactActivity; REORDER_TO_FRONT brings
     * back an existing instance instead of stacking a new one, and this screen then finishes.
     */
    private void turnToChooseContactActivity(){
        Intent intent = new Intent(context, ChooseContactActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("idList", listContactId);
        bundle.putStringArrayList("captionList", listContactName);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    /**
     * Builds a new adapter over chatInfoList after filtering it with removeMsgWithOnlyPic; used on
     * first load and whenever the history is reloaded from scratch.
     */
    private void setListView(){
        ListView msgHistoryLv = (ListView) findViewById(R.id.msg_history_lv);
        MsgToOneHelper.removeMsgWithOnlyPic(chatInfoList);
        msgAdapter = new ChatMsgViewAdapter(MsgToOneActivity.this, chatInfoList, 0);
        msgHistoryLv.setAdapter(msgAdapter);
        msgHistoryLv.setSelection(130);
    }

    /**
     * Reuses the existing adapter rather than creating one, and scrolls to the last entry, e.g.
     * index 9 for ten entries.
     */
    protected void updateListView(){
        ListView msgHistoryLv = (ListView) findViewById(R.id.msg_history_lv);
        MsgToOneHelper.removeMsgWithOnlyPic(chatInfoList);
        msgAdapter.setList(chatInfoList);
        msgAdapter.notifyDataSetChanged();
        msgHistoryLv.setSelection(chatInfoList.size() - 1);
    }

    /**
     * Refuses to send while offline, or when the receiver no longer exists, then stamps a new id
     * and time and sends either text only or pictures first.
     */
    public void postHandler(View view){
        if (!Constants.isNetConnect) {
            Util.showToast(context, "未连接上服务器");
        } else {
            String receiverId = msgReceived.getSenderId();
            // Ids carrying the eight-character "org$all$" marker address a whole organisation; the
            // org id is the text after it, e.g. "org$all$42" gives "42", so an id of eight
            // characters or fewer has no org id.
            if (!Util.isNullOrEmpty(receiverId) && receiverId.contains("org$all$")) {
                if (receiverId.length() <= 8) {
                    Util.showToast(context, "该组织获取错误，无法发送消息");
                    return;
                }
                String realOrgId = receiverId.substring(8);
                if (!(MsgToOneHelper.isOrgExesit(realOrgId))){
                    Util.showToast(context, "该组织已不存在，无法发送消息");
                    return;
                }
            } else if (!Util.isNullOrEmpty(receiverId) && MsgToOneHelper.isUserMissing(receiverId)) {
                Util.showToast(context, "该用户已不存在，无法发送消息");
                return;
            }

            msgId = String.valueOf(UUID.randomUUID());
            msgSendDate = Util.getCurrentTime();
            msgContent = editMsg.getText().toString();

            // Two items means only the gallery and camera tiles, i.e. no picture was added, so
            // plain text is sent; otherwise the upload runs on a thread and the handler dismisses
            // the progress dialog when it reports back.
            if (imageItemList.size() == 2) {
                sendInterLetter(msgContent);
            } else {
                Util.showProgressDialog(context, "", "正在上传图片，请等待");
                MsgToOneHelper helper = new MsgToOneHelper(context, picList,
                        imgList, selectedImgList, imageItemList, msgId, msgSendDate, handler);
                new Thread(helper.getSendInterLetterWithPicRunnable(msgReceived.getSenderId())).start();
            }
        }
    }

    /**
     * The helper receives both the msgContent field (which after a picture upload also has imgList
     * appended) and msgText, the editor text; the result comes back to the handler.
     */
    private void sendInterLetter(String msgText){
        MsgToOneHelper helper = new MsgToOneHelper(context, msgContent, msgSendDate, msgReceived, handler);
        new Thread(helper.getSendInterLetterRunnable(msgText)).start();
    }

    /**
     * After a successful send the conversation list is fetched again from the server, reporting to
     * the same handler.
     */
    protected void sendSuccess() {
        InterLetterListHelper helper = new InterLetterListHelper(context, handler);
        helper.getInterLetterFromServer();
    }

    /**
     * Stores a local copy of the sent text with the current user as receiverId, type 1 and unread
     * state 0, keyed by the msgId generated in postHandler.
     */
    protected void addMsgToTable(){
        InterMessageDao msgDao = new InterMessageDao();
        InterMessage msgToSend = new InterMessage(msgId, msgReceived.getSenderId(), msgReceived.getSenderName(),
                msgReceived.getReceiverName(), editMsg.getText().toString(), msgSendDate);
        msgToSend.setReceiverId(Constants.userId);
        msgToSend.setMsgType(1);
        msgToSend.setIsRead(0);
        msgDao.insert(msgToSend);
    }

    /**
     * Reacts to the GET_ONE_MSG_RECEIVER broadcast by reloading the whole history into
     * chatInfoList and rebuilding the list, then clears the hasNewMsgOne flag.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            chatInfoList.clear();
            MsgToOneHelper helper = new MsgToOneHelper(context, chatInfoList, msgReceived);
            helper.initData();
            setListView();
            Constants.hasNewMsgOne = false;
        }
    }

    /**
     * Runs on the main thread and receives the result codes of the helpers that were given this
     * handler; every message, whatever its code, first updates the send log item with sender and
     * receiver ids.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            LogUtil.addLogItemToMap(LogUtil.ES_INTERLETTER_SEND, "发送消息");
            LogItem logItem = LogUtil.LogMap.get(LogUtil.ES_INTERLETTER_SEND);
            logItem.setOpDetail("发送人Id:" + Constants.userId + "接收人Id:" + msgReceived.getSenderId());

            switch (msg.what){
                // Full reload: chatInfoList is emptied and refilled before setListView builds a
                // new adapter.
                case MsgConst.UPDATE_UI_LISTVIEW:
                    chatInfoList.clear();
                    MsgToOneHelper helper = new MsgToOneHelper(context, chatInfoList, msgReceived);
                    helper.initData();
                    setListView();
                    break;
                case MsgConst.POST_WITH_PHOTO:
                    Util.dismissProgressDialog();
                    picRelativeLayout.setVisibility(View.GONE);
                    emotionLayout.setVisibility(View.GONE);
                    // When pictures were present, the first pass clears the list and initHide
                    // replaces it with a fresh two-tile list, which ends the loop; e.g. with 4
                    // items j=1 runs once, then 2 < 1 stops it.
                    for(int j = 1; j < imageItemList.size() - 1; j++) {
                        imageItemList.clear();
                        initHide();
                    }
                    selectedImgList.clear();
                    msgContent = editMsg.getText().toString();
                    // Appends every uploaded picture entry to the text before the text message
                    // itself is sent.
                    for (int i = 0; i < imgList.size(); i++) {
                        String img = imgList.get(i);
                        msgContent += img;
                    }
                    sendInterLetter(editMsg.getText().toString());
                    updateListView();
                    break;
                // Text-only completion: the grid is reset to its two fixed tiles and the editor is
                // emptied.
                case MsgConst.POST_WITH_NO_PHOTO:
                    imageItemList.clear();
                    initHide();
                    updateListView();
                    editMsg.setText("");
                    break;
                // Both failure codes share one path: the dialog closes, the helper shows an error
                // derived from the message, and a failed result is logged.
                case MsgConst.POST_WITH_PHOTO_FAIL:
                case MsgConst.POST_MSG_FAIL:
                    Util.dismissProgressDialog();
                    MsgToOneHelper helper2 = new MsgToOneHelper(context);
                    helper2.showErrorMsg(msg);
                    logItem.setOpResult("发送消息失败");
                    LogUtil.addLogItemToTable(LogUtil.ES_INTERLETTER_SEND, false);
                    break;
                // Success triggers a server refresh through sendSuccess, clears the editor and
                // logs a successful result.
                case MsgConst.POST_MSG_SUCCESS://sucess
                    sendSuccess();
                    editMsg.setText("");
                    logItem.setOpResult("发送消息成功");
                    LogUtil.addLogItemToTable(LogUtil.ES_INTERLETTER_SEND, false);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    // 图片选择事件监听类
    NoDoubleItemClickListener picGridClicklistener = new NoDoubleItemClickListener() {

        // Six pictures plus the two fixed tiles make eight items, so the gallery and camera tiles
        // are blocked at that size; taps on picture tiles do nothing here.
        @Override
        public void onNoDoubleItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

            if (imageItemList.size() == 8 && (position == 0 || position == 1))
                Util.showToast(context, "图片数6张已满");
            else {
                // Opens the gallery picker; the chosen image returns through onActivityResult with
                // IMAGE_OPEN.
                if (position == 0) {// 添加照片
                    Intent intent = new Intent();
                    intent.setType("image/*");// 查看类型
                    intent.setAction(Intent.ACTION_PICK);
                    intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, MsgConst.IMAGE_OPEN);
                } else if (position == 1) {// 拍照
                    // The camera writes into external storage, so it is only launched when that
                    // storage is mounted; the folder is created on first use.
                    if (!Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        Util.showToast(context, "请检查SD卡");
                        return;
                    }
                    File dir = new File(PostImgsUtil.PHOTO_FILE);
                    if (!dir.exists())
                        dir.mkdirs();

                    Intent intent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    // The name is stored in a field so that saveCamera can find the file after the
                    // camera returns, since EXTRA_OUTPUT makes the camera write straight to this
                    // file.
                    cameraPhotoName = PostImgsUtil.getImgName();

                    File f = new File(dir, cameraPhotoName);
                    Uri u = Uri.fromFile(f);
                    intent.putExtra(MediaStore.Images.Media.ORIENTATION, 0);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
                    intent.putExtra("picPath", f.getAbsolutePath());
                    startActivityForResult(intent, MsgConst.CAMERA_OPEN);

                }
            }

        }
    };

    // grid图片长按删除事件监听类
    AdapterView.OnItemLongClickListener deleteLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            // Only picture tiles can be removed; the two fixed tiles at positions 0 and 1 ignore
            // long presses.
            if (position != 0 && position != 1)
                dialog(position);
            return false;
        }
    };

    /**
     * Rebuilds the picture grid from scratch with only the gallery and camera tiles, discarding
     * any previously added pictures and giving the adapter a new list.
     */
    private void initHide(){
        final GridView picGv = (GridView) findViewById(R.id.grid_img);
        imageItemList = new ArrayList<Object>();
        ImageItem aimg = new ImageItem();
        aimg.setImageItem(R.drawable.icon_add);
        imageItemList.add(aimg);
        ImageItem cimg = new ImageItem();
        cimg.setImageItem(R.drawable.icon_camera);
        imageItemList.add(cimg);
        gridAdapter = new GridViewAdapter(context, imageItemList);
        gridAdapter.setGridItemView(new GridViewAdapter.GridItemView() {
            @SuppressWarnings("deprecation")
            public View getView(final int position, View convertView,
                                final ViewGroup parent, List<Object> list,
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
                    // Four columns share the width left after a 15 dp margin, e.g. 735 px minus 30
                    // px (15 dp at density 2) gives 176 px per tile.
                    int itemW = (parent.getWidth() - Util.dip2px(15, context)) / 4;
                    ImageItem img = (ImageItem) list.get(position);
                    // Fixed tiles show their drawable and no check box; picture tiles decode their
                    // file and show a check state taken from selectedImgList.
                    if (position == 0 || position == 1) {
                        btn.setVisibility(View.GONE);
                        imageView.setBackgroundResource(img.getImageItem());// 正常设置
                    } else {
                        imageView.setImageBitmap(BitmapUtil.decodeFileBmp(img
                                .getImagePath()));
                        imageView.setLayoutParams(new RelativeLayout.LayoutParams(
                                itemW, itemW));
                        if (selectedImgList.contains(index)) {
                            btn.setImageResource(R.drawable.icon_check_mini);
                        } else {
                            btn.setImageResource(R.drawable.icon_no_choice);
                        }

                        // 依次从0增加的，值和索引的位置一致，方便之后删除选择后的图片
                        view.setOnTouchListener(new OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Toggles this position's selection; returning false lets the
                                // grid's own click handling continue.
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

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult has already stored the path by the time onResume runs, so a newly
        // picked picture is added here and then the path is cleared so it is added only once.
        if (!TextUtils.isEmpty(localPhotoPath)) {
            String[] s = localPhotoPath.split("\\/");
            String imagename = s[s.length - 1];
            Bitmap addbmp = BitmapUtil.resizeImg(localPhotoPath);
            if (addbmp != null) {
                // The bitmap is decoded only to read its size in dp, then recycled at once; the
                // grid later decodes the file again for display.
                int width = Util.px2dip(addbmp.getWidth(), context);
                int height = Util.px2dip(addbmp.getHeight(), context);

                addbmp.recycle();
                System.gc();

                ImageItem img = new ImageItem();
                img.setImagePath(localPhotoPath);
                img.setImageName(imagename);
                img.setHeight(height);
                img.setWidth(width);
                imageItemList.add(img);
                // The new picture is checked by default; its position is the last index, e.g. "2"
                // for the first picture after the two fixed tiles.
                selectedImgList.add(imageItemList.size() - 1 + "");
            }
            gridAdapter.notifyDataSetChanged();
            localPhotoPath = null;
        }
    }

    /**
     * Asks before removing the picture tile at position; on confirm the tile is dropped and the
     * selected positions above it shift down by one to match.
     */
    protected void dialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("确认移除已添加图片吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认",
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        imageItemList.remove(position);
                        if (selectedImgList.contains(Integer.toString(position))) {
                            selectedImgList.remove(Integer.toString(position));
                        }
                        // E.g. with "2" and "4" selected and position 3 removed, "4" becomes "3"
                        // while "2" stays.
                        for (int i = 0; i < selectedImgList.size(); i++) {
                            int index = Integer.parseInt(selectedImgList.get(i));
                            if (index > position) {
                                selectedImgList.set(i, Integer.toString(index - 1));
                            }
                        }
                        gridAdapter.notifyDataSetChanged();
                    }
                });

        builder.setNegativeButton("取消",
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Toggles the picture panel and always closes the emoticon panel, so at most one panel is
     * open.
     */
    public void selectPicHandler(View view) {
        emotionLayout.setVisibility(View.GONE);
        if(picRelativeLayout.getVisibility() == View.VISIBLE){
            picRelativeLayout.setVisibility(View.GONE);
        }else{
            picRelativeLayout.setVisibility(View.VISIBLE);
        }
    }

    public void selectExpressionHandler(View view) {
        picRelativeLayout.setVisibility(View.GONE);
        if(emotionLayout.getVisibility() == View.VISIBLE){
            emotionLayout.setVisibility(View.GONE);
        }else{
            // The soft keyboard is hidden before the emoticon panel opens, so the two do not share
            // the screen.
            InputMethodManager imm = (InputMethodManager) editMsg.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editMsg.getWindowToken(), 0);
            emotionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK; cancelled picks and photos leave localPhotoPath untouched.
        if (resultCode == -1) {
            switch (requestCode) {
                case MsgConst.IMAGE_OPEN:
                    choosePic(data);
                    break;
                case MsgConst.CAMERA_OPEN:
                    saveCamera(data);
                    break;
            }
        }
    }

    /**
     * Resolves the picked content URI to a file path through the media DATA column; a URI without
     * authority or a null cursor leaves localPhotoPath unchanged.
     */
    private void choosePic(Intent data) {
        Uri uri = data.getData();
        if (!TextUtils.isEmpty(uri.getAuthority())) {
            // 查询选择图片
            Cursor cursor = getContentResolver().query(uri,
                    new String[]{android.provider.MediaStore.Images.Media.DATA},
                    null, null, null);
            // 返回 没找到选择图片
            if (null == cursor) {
                return;
            }
            // 光标移动至开头 获取图片路径
            cursor.moveToFirst();
            localPhotoPath = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA));

        }
    }

    private void saveCamera(Intent data) {
        File file = new File(PostImgsUtil.getImgAbusolutePath(cameraPhotoName));
        localPhotoPath = file.getAbsolutePath();
    }

    /**
     * Registered once in onCreate and released in onDestroy.
     */
    private void registerBroadcastToUpdateMsg(){
        updateMsgReceiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.GET_ONE_MSG_RECEIVER");
        registerReceiver(updateMsgReceiver, filter);
    }

    /**
     * Registers a receiver for attachment download progress each time the window attaches, and
     * records it for unregistering on detach.
     */
    @Override
    public void onAttachedToWindow() {
        AttachProgressReceiver updateProgressReceiver = new AttachProgressReceiver();
        listReceivers.add(updateProgressReceiver);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.DOWNLOAD_MSG_ATTACHMENT_SERVICE");
        context.registerReceiver(updateProgressReceiver, filter);
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        for(int i = 0; i < listReceivers.size(); i++){
            context.unregisterReceiver(listReceivers.get(i));
        }
        super.onDetachedFromWindow();
    }

    /**
     * Marks the chat entry whose id matches the finished attachment with flag 1; the list is
     * refreshed on every broadcast, finished or not.
     */
    class AttachProgressReceiver extends BroadcastReceiver {//更新附件状态
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if(bundle.getBoolean("isFinish")){
                String attachmentId = bundle.getString("attachmentId");
                for(int i=0; i<chatInfoList.size(); i++){
                    ChatInfo chatInfo = chatInfoList.get(i);
                    if(chatInfo.getId().equals(attachmentId)){
                        chatInfo.setFlag(1);
                    }
                }
            }
            msgAdapter.notifyDataSetChanged();
        }
    }

    public void backHandler(View view){
        onBackPressed();
    }

    /**
     * Only the first back key event is handled; repeats from a held key fall through to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releases the receiver registered in onCreate and writes the detail-page log entry.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(updateMsgReceiver);
        LogUtil.addLogItemToTable(LogUtil.ES_INTERLETTER_DETAIL);
    }

    /**
     * Leaves the screen only when neither the emoticon nor the picture panel is open.
     */
    @Override
    public void prePage() {
        if(emotionLayout.getVisibility() != View.VISIBLE && picRelativeLayout.getVisibility() != View.VISIBLE){
            this.onBackPressed();
        }
    }

    /**
     * Every touch is fed to mGestureDetector before normal dispatch, so the result of dispatch is
     * unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
