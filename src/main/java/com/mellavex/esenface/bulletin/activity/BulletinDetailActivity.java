/*
 * Shows one bulletin: its header fields, its HTML body in a WebView, and a popup list of
 * attachments. The Bulletin arrives serialized in the intent. If its content is already stored and
 * it has been read, the body is rendered locally; otherwise the detail is fetched through
 * BulletinManager, and the handler reacts to the reply codes. Rendering the body marks the
 * bulletin read in BulletinDao, which lets a later visit take the local path and lets the group
 * list show it in grey. Tapping an attachment opens the stored file or, after confirmation,
 * downloads it on a background thread.
 */
package com.mellavex.esenface.bulletin.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mellavex.esenface.BaseActivity;
import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.bulletin.bean.Attachment;
import com.mellavex.esenface.bulletin.bean.Bulletin;
import com.mellavex.esenface.bulletin.dao.BulletinDao;
import com.mellavex.esenface.bulletin.util.BulletinDetailHelper;
import com.mellavex.esenface.bulletin.util.BulletinManager;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.log.ResourceHelper;
import com.mellavex.esenface.util.adapter.ListViewAdapter;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.FileUtil;
import com.mellavex.esenface.util.util.NoDoubleItemClickListener;
import com.mellavex.esenface.util.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 二级界面，公告界面
 */
public class BulletinDetailActivity extends BaseActivity {
    private WebView wv_content;// 内容
    private ListViewAdapter attachListAdapter;
    private ListView attachListLv;
    private View mPopupWindowView;
    private PopupWindow popupWindow;
    private List<Object> attachList = new ArrayList<Object>();
    private Context context;
    /**
     * Set in initData before any request starts. The handler uses it to mark the right bulletin
     * read and to load its attachments.
     */
    private String bulletinId;
    private Button downloadBtn;
    /**
     * Position of the attachment chosen in the popup. It is kept between the item click and the
     * confirm dialog so that oklistener downloads that same entry.
     */
    private int fileIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        LogUtil.addLogItemToMap(LogUtil.ES_BULLETIN_DETAIL, "进入公告详情");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        EsenApplication.getInstance().addActivity(this);
        setContentView(R.layout.bulletin_detail);
        context = this;


        Intent intent = getIntent();
        Bulletin bulletin = (Bulletin) intent.getSerializableExtra("bulletin");
        if (null != bulletin) {
            // initUI and initData dereference the bulletin without a check, so the "bulletin"
            // extra is required.
            LogUtil.updateLogItemByOperId(true, LogUtil.ES_BULLETIN_DETAIL, ResourceHelper.getBulletinResourceId(bulletin.getGroupId(), bulletin.getBulletinId()), bulletin.getTitle());
        }
        String groupName = intent.getStringExtra("groupName");

        // Order matters: initData may replace attachList from the DAO, and initAttachView must run
        // afterwards so the popup's adapter is built over that list.
        initUI(bulletin, groupName);
        initData(bulletin);
        initAttachView();

    }

    private void initUI(Bulletin bulletin, String groupName) {
        TextView tv_publisher = (TextView) findViewById(R.id.publisher);
        TextView tv_publishtime = (TextView) findViewById(R.id.publishtime);
        TextView tv_title = (TextView) findViewById(R.id.news_title);
        TextView tv_titlebar = (TextView) findViewById(R.id.titlebar);
        downloadBtn = (Button) findViewById(R.id.download);
        wv_content = (WebView) findViewById(R.id.content);
        tv_publisher.setText(bulletin.getPublisher());
        // Keeps only the first ten characters, the date part of a value shaped like yyyy-MM-dd
        // HH:mm. A shorter or null time throws.
        tv_publishtime.setText(bulletin.getPublishTime().substring(0, 10));
        tv_title.setText(bulletin.getTitle());
        tv_titlebar.setText(groupName);
    }

    /**
     * 判断公告详情是否已取到，如未取到则从服务器获取。
     *
     * @param bulletin
     */
    private void initData(Bulletin bulletin) {
        bulletinId = bulletin.getBulletinId();
        BulletinManager bm = new BulletinManager(handler, context);
        // The local path needs both stored content and a nonzero read flag. A bulletin that was
        // never rendered still has read 0, so it is fetched from the server even if its content is
        // stored.
        if (!Util.isNullOrEmpty(bulletin.getContent())
                && bulletin.getIsRead() != 0) {
            //加载样式
            String contentWithImg = Constants.IMG_CSS + bulletin.getContent();
            // IMG_CSS is prepended to the body, and the combined HTML goes to the handler under
            // key "contentWithImg" with code 0x11111, the same key and code the handler reads when
            // rendering.
            Util.sendMsg2Handler("contentWithImg", contentWithImg,
                    0x11111, handler);

            BulletinDetailHelper helper = new BulletinDetailHelper(contentWithImg, handler);
            // The helper's image task runs on a new thread with the same HTML and handler.
            new Thread(helper.getImgRunnable()).start();
            // Attachments are loaded here only on the local path; on the server path, the handler
            // loads them on code 0x03.
            getAttachmentFromTA(bulletinId);
        } else if (Constants.isNetConnect) {
            Util.showProgressDialog(context, "", "加载中,请等待...");
            // Afterwards, the handler's 0x03 case loads attachments and rebuilds the popup, and
            // 0x04 reports a failure; both close this progress dialog.
            bm.getBulletinDetailFromServer(bulletinId);
        } else {
            Util.showToast(context, "无法连接到服务器");
        }

    }

    private void initAttachView() {
        mPopupWindowView = LayoutInflater.from(context).inflate(
                R.layout.attachments_download_view, null);
        // 创建一个PopupWindow对象
        popupWindow = new PopupWindow(mPopupWindowView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The adapter keeps the list reference passed now. That is why initAttachView is called
        // again after getAttachmentFromTA assigns a new list.
        attachListAdapter = new ListViewAdapter(context, attachList);
        attachListAdapter.setListItemView(new ListViewAdapter.ListItemView() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent, List<Object> list, LayoutInflater layoutInflater) {
                if (layoutInflater != null) {
                    // A new row is inflated on every call, ignoring convertView, so only the file
                    // name has to be set.
                    convertView = layoutInflater.inflate(R.layout.popmenu_item, null);
                    TextView tv_attach = (TextView) convertView.findViewById(R.id.cate_name);
                    Attachment attach = (Attachment) list.get(position);
                    tv_attach.setText(attach.getFileName());
                }
                return convertView;
            }
        });
        attachListLv = (ListView) mPopupWindowView
                .findViewById(R.id.cate_list);
        attachListLv.setAdapter(attachListAdapter);
        attachListLv.setOnItemClickListener(afileClickListener);
        // 设置Poppuwindow的一些属性
        // 获取焦点
        popupWindow.setFocusable(true);
        // 点击Poppuwindow外可关闭
        popupWindow.setOutsideTouchable(true);
        // 设置背景
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.update();

    }

    /**
     * 附件列表点击事件
     */
    NoDoubleItemClickListener afileClickListener = new NoDoubleItemClickListener() {

        @Override
        public void onNoDoubleItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
            // position indexes attachList, the list this popup's adapter was built over.
            Attachment attach = (Attachment) attachList.get(position);
            String filename = attach.getFileName();
            // Attachments are looked up by file name under FileUtil.rootDir/bulletinfiles on
            // external storage, so two attachments with the same name map to one file.
            File af = new File(Environment.getExternalStorageDirectory()
                    + File.separator + FileUtil.rootDir + File.separator
                    + "bulletinfiles" + File.separator + filename);
            if (af.exists()) {
                // 打开本地文件
                FileUtil.openFile(context, af);
            } else if (Constants.isNetConnect) {
                // 下载文件并打开
                fileIndex = position;
                Util.showAlertDialog(context, "", "文件未下载，需要下载吗？", oklistener);
            } else {
                Util.showToast(context, Constants.CONNECT_NET);
            }
            // The popup closes in every branch, including before the confirm dialog appears.
            popupWindow.dismiss();
        }
    };
    DialogInterface.OnClickListener oklistener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Util.showProgressDialog(context, "", "正在下载，请稍后");
            // The download runs on a new thread; the handler's 0x22222 case closes the progress
            // dialog and reports completion.
            BulletinDetailHelper helper = new BulletinDetailHelper(attachList, fileIndex, handler);
            new Thread(helper.getDownloadAttachRunnable()).start();
        }
    };

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 加载公告内容
                case 0x11111:
                    Bundle bundle = msg.getData();

                    wv_content.getSettings().setJavaScriptEnabled(true);
                    // 初始化控件加宽
                    wv_content.getSettings().setUseWideViewPort(true);
                    // 适应屏幕,若内容很宽则退为单列
                    wv_content.getSettings().setLayoutAlgorithm(
                            WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                    // A software layer turns off hardware acceleration for this WebView only.
                    wv_content.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                    wv_content.getSettings().setLoadWithOverviewMode(true);
                    wv_content.setWebChromeClient(new WebChromeClient());
                    // Color 0 is fully transparent, so the layout's background shows behind the
                    // page.
                    wv_content.setBackgroundColor(0);
                    wv_content.getSettings().setDefaultFontSize(16);

                    String contentWithImg = bundle.getString("contentWithImg");

                    // A null base URL loads the string as the page itself. The bulletin is then
                    // marked read, which sends initData down the local path on the next visit.
                    wv_content.loadDataWithBaseURL(null, contentWithImg, "text/html", "utf-8", null);
                    Util.dismissProgressDialog();
                    BulletinDao bdao = new BulletinDao();
                    bdao.setReadBulletin(bulletinId);
                    break;

                case 0x03:
                    // Re-reads attachments from the DAO and rebuilds the popup so its adapter uses
                    // the new list.
                    getAttachmentFromTA(bulletinId);
                    initAttachView();
                    Util.dismissProgressDialog();
                    break;
                case 0x04:
                    Util.dismissProgressDialog();
                    Util.showToast(context, "获取数据失败");
                    break;
                case 0x22222:
                    Util.dismissProgressDialog();
                    Util.showToast(BulletinDetailActivity.this, "下载完成");
                    break;
            }
            super.handleMessage(msg);
        }

    };


    /**
     * 添加附件
     */
    private void getAttachmentFromTA(String bulletinId) {
        BulletinDao bulletindao = new BulletinDao();
        attachList = bulletindao.getAttachments(bulletinId);
        // The download button is made visible only when at least one attachment exists; an empty
        // list leaves it as the layout set it.
        if (attachList.size() != 0) {
            downloadBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        ViewGroup view = (ViewGroup) getWindow().getDecorView();
        // Detaches the WebView and every other widget from the window before destruction;
        // System.gc() then requests a collection.
        view.removeAllViews();
        System.gc();
        super.onDestroy();

        // The log entry is written after super.onDestroy(), whereas the list screen writes it
        // before.
        LogUtil.addLogItemToTable(LogUtil.ES_BULLETIN_DETAIL);

    }

    /**
     * 后退事件
     */
    public void backHandler(View view) {
        onBackPressed();
    }

    /**
     * 实体机按钮点击事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back press is handled here; held-key repeats go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 手指从左往右滑动，返回上一级
     */
    @Override
    public void prePage() {
        onBackPressed();
    }


    /**
     * 点击附件按钮
     *
     * @throws org.json.JSONException
     */
    public void downLoadHandler(View view) throws JSONException {
        // Toggles the popup: shows it anchored right below the download button with no offset, or
        // dismisses it if it is already open.
        if (!popupWindow.isShowing()) {
            popupWindow.showAsDropDown(downloadBtn, 0, 0);
        } else {
            popupWindow.dismiss();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches reach the inherited mGestureDetector before normal dispatch, so gestures are
        // seen even over the WebView.
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
