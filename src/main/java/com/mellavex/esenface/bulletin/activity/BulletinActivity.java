/*
 * Shows the bulletins of one group as a list. On creation it reads the group id and name from the
 * launching intent. When online, it asks BulletinManager to refresh from the server and waits for
 * a message on the handler; offline, it builds the list straight from the local BulletinDao. Both
 * paths end in setAdapter, which reloads bulletinList from the DAO and binds a new adapter.
 * Tapping a row opens BulletinDetailActivity and raises a flag, so onResume rebuilds the list on
 * return and shows newly read bulletins in grey.
 */
package com.mellavex.esenface.bulletin.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellavex.esenface.BaseActivity;
import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.bulletin.bean.Bulletin;
import com.mellavex.esenface.bulletin.dao.BulletinDao;
import com.mellavex.esenface.bulletin.util.BulletinManager;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.log.ResourceHelper;
import com.mellavex.esenface.util.adapter.ListViewAdapter;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.NoDoubleItemClickListener;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 公告组列表：一级界面
 */
public class BulletinActivity extends BaseActivity {

    /**
     * Set from the "groupId" extra. It stays null when the intent has no extras, and then nothing
     * is loaded or shown.
     */
    private String groupId;
    private String groupName;
    public final int SET_ADAPTER = 0x11111;

    private ListViewAdapter la;
    private Context context;
    private List<Object> bulletinList = new ArrayList<Object>();
    /**
     * Only ever set to true, so after the first detail visit every later resume reloads the list
     * from the DAO.
     */
    private boolean isBackFromBulletinDetail = false;//标识是否从公告详情返回

    class ViewHolder {
        TextView tv_title;
        TextView tv_author;
        TextView tv_time;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        LogUtil.addLogItemToMap(LogUtil.ES_BULLETIN_GROUP, "进入公告分组");
        // Must run before setContentView, because a window feature cannot be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bulletin_list);
        EsenApplication.getInstance().addActivity(this);
        context = this;


        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            groupId = bundle.getString("groupId");
            groupName = bundle.getString("groupName");

            LogUtil.updateLogItemByOperId(true, LogUtil.ES_BULLETIN_GROUP, ResourceHelper.getBulletinGroupResourceId(groupId), groupName);


            TextView titlebarTv = (TextView) findViewById(R.id.titlebar);

            titlebarTv.setText(groupName);

            // Online, the list is drawn only after the handler receives message 1 following the
            // server request; offline, the locally stored bulletins are shown at once.
            if (Constants.isNetConnect) {
                Util.showProgressDialog(context, "", "加载中,请等待...");
                BulletinManager bm = new BulletinManager(handler, context);
                bm.getBulletinListFromServer(groupId);
            } else {
                setAdapter();
            }

        }

    }

    /**
     * 通过handle更新数据
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler field is created with the activity, before onCreate passes it to
            // BulletinManager. Code 1 is the only one handled; it reloads from the DAO rather than
            // reading the message, and any other code is ignored.
            switch (msg.what) {
                case 1:
                    // setAdapter then assigns a fresh list from the DAO, so the list cleared here
                    // is the one the previous adapter held.
                    bulletinList.clear();
                    setAdapter();
                    Util.dismissProgressDialog();
                    break;
            }
            super.handleMessage(msg);
        }

    };
    /**
     * 列表点击事件
     */
    NoDoubleItemClickListener itemOnClick = new NoDoubleItemClickListener() {

        @Override
        public void onNoDoubleItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

            isBackFromBulletinDetail = true;
            Bundle data = new Bundle();
            // position indexes bulletinList, which is the same list instance the current adapter
            // was built with, so the tapped row and the bulletin match.
            Bulletin bulletin = (Bulletin) bulletinList.get(position);

            data.putSerializable("bulletin", bulletin);
            data.putString("groupName", groupName);

            Intent intent = new Intent(context, BulletinDetailActivity.class);
            intent.putExtras(data);

            /**
             * intent携带FLAG_ACTIVITY_REORDER_TO_FRONT
             */
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // With REORDER_TO_FRONT, an existing BulletinDetailActivity in the task is brought
            // forward instead of a new one being stacked on top.
            startActivity(intent);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up the read flag the detail screen stores, so opened bulletins turn
        // grey.
        if (isBackFromBulletinDetail) {
            setAdapter();
        }
    }


    private void setAdapter() {
        BulletinDao bulletindao = new BulletinDao();
        // The field is replaced rather than refilled, so the item click listener and the new
        // adapter share this list instance.
        bulletinList = bulletindao.getBulletinByGroupIdFromTA(groupId);
        ListView listView = (ListView) findViewById(R.id.bulletin_list);
        la = new ListViewAdapter(context, bulletinList);
        la.setListItemView(new ListViewAdapter.ListItemView() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent, List<Object> list, LayoutInflater layoutInflater) {
                if (layoutInflater != null) {
                    BulletinActivity.ViewHolder holder;
                    // A row is inflated once and its three TextViews are cached in a ViewHolder
                    // tag; recycled rows only read that tag back.
                    if (convertView == null) {
                        convertView = layoutInflater.inflate(R.layout.bulletin_item, null);
                        holder = new BulletinActivity.ViewHolder();
                        holder.tv_title = (TextView) convertView.findViewById(R.id.news_title);
                        holder.tv_author = (TextView) convertView.findViewById(R.id.news_author);
                        holder.tv_time = (TextView) convertView.findViewById(R.id.news_time);
                        convertView.setTag(holder);
                    } else {
                        holder = (BulletinActivity.ViewHolder) convertView.getTag();
                    }
                    Bulletin bulletin = (Bulletin) list.get(position);
                    // An isRead value of 1 marks a read bulletin, drawn in light grey #939393; any
                    // other value uses dark #333333.
                    if (1 == bulletin.getIsRead()) {
                        holder.tv_title.setTextColor(Color.parseColor("#939393"));
                    } else {
                        holder.tv_title.setTextColor(Color.parseColor("#333333"));
                    }
                    holder.tv_title.setText(bulletin.getTitle());
                    holder.tv_author.setText("作者:" + bulletin.getPublisher());
                    String publishTime = bulletin.getPublishTime();
                    // Dashes become slashes, so a value shaped like yyyy-MM-dd is shown as
                    // yyyy/MM/dd. A null or empty time leaves the TextView untouched.
                    if (!Util.isNullOrEmpty(publishTime)) {
                        holder.tv_time.setText(publishTime.replace('-', '/'));
                    }
                }
                return convertView;
            }
        });
        listView.setAdapter(la);
        listView.setOnItemClickListener(itemOnClick);
    }


    @Override
    public void onDestroy() {
        // Writes the log item that onCreate opened for this screen.
        LogUtil.addLogItemToTable(LogUtil.ES_BULLETIN_GROUP);
        super.onDestroy();
    }

    /**
     * 后退事件
     */
    public void backHandler(View view) {
        onBackPressed();
    }

    /**
     * 实体机Back按钮点击事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back press is handled here; held-key repeats fall through to the default
        // handling.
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

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is also fed to the inherited mGestureDetector before normal dispatch, so
        // gestures are seen even when a child such as the list consumes the event.
        mGestureDetector.onTouchEvent(ev);

        return super.dispatchTouchEvent(ev);
    }
}
