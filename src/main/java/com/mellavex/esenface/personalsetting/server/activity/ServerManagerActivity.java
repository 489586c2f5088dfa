/*
 * Lists the stored servers and lets the user make one the default by logging out and then logging
 * in to it, open the add-server screen from the row after the last server, or delete servers other
 * than the default. ServerDao fills the shared serverList, and the list view's adapter and click
 * listener are swapped between selection mode and delete mode by messages sent to handler.
 * Choosing a server runs the logout request on a worker thread, which then posts DO_LOGIN so that
 * dologouthandler can read the saved index on the main thread and call defaltLogin. Back handling
 * depends on whether a default server exists, on Constants.isLogin and on the title text.
 */
package com.mellavex.esenface.personalsetting.server.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellavex.esenface.BaseActivity;
import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.login.activity.LoginActivity;
import com.mellavex.esenface.login.util.LoginUtil;
import com.mellavex.esenface.personalsetting.personalsetting.activity.PersonalSettingActivity;
import com.mellavex.esenface.personalsetting.server.adapter.ServerListViewAdapter;
import com.mellavex.esenface.personalsetting.server.bean.Server;
import com.mellavex.esenface.personalsetting.server.dao.ServerDao;
import com.mellavex.esenface.util.adapter.ListViewAdapter;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.NoDoubleItemClickListener;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ServerManagerActivity extends BaseActivity {
    private ListView lv;

    private TextView tv_finish;

    private ServerListViewAdapter la;

    private Context context;

    /**
     * Message codes read by handler: this one restores selection mode, and DELETE_SERVER_LIST
     * builds the delete-mode adapter.
     */
    public static final int MANAGE_SERVER_LIST = 139810;

    public static final int DELETE_SERVER_LIST = 69905;

    private TextView titlebar;

    private ServerDao serverdao;

    public final int DO_LOGIN = 909090;

    private LoginUtil loginUtil;

    /**
     * Position clicked in selection mode, saved before the logout thread starts and read later by
     * dologouthandler.
     */
    private int index;

    /**
     * Id of the server last clicked, shared between deleteServer, deleteoklistener and the login
     * path.
     */
    private String clickedServer_Id;

    private List<Object> serverList = new ArrayList<Object>();

    private boolean isInDeleteState = false;

    private LoginUtil.IShowFailLoginPage IshowFailPage;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        LogUtil.addLogItemToMap(LogUtil.ES_SM_IN_OUT, "开启服务器管理");
        EsenApplication.getInstance().addActivity(this);
        // Android requires requestWindowFeature to be called before setContentView, so this line
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_servermanage);
        context = this;
        serverdao = new ServerDao();
        // The table is created before any query so that the lookups below run against an existing
        // table.
        serverdao.createServerTable();
        Server server = serverdao.getDefaultServer();
        // No default server means no server has been chosen yet, so the back button is hidden and
        // the user has to pick or add one.
        if (server == null) {
            ImageButton ib = (ImageButton) findViewById(R.id.back_btn);
            ib.setVisibility(View.GONE);
        }
        lv = (ListView) findViewById(R.id.server_list);
        tv_finish = (TextView) findViewById(R.id.finish);
        titlebar = (TextView) findViewById(R.id.titlebar);
        titlebar.setText("服务器管理");

        // The DAO fills serverList, and that list is handed to the adapter; later reloads call the
        // same method on the same list object.
        serverdao.getServerListFromTA(serverList);
        la = new ServerListViewAdapter(context, serverList, handler);
        lv.setAdapter(la);
        la.notifyDataSetChanged();
        lv.setOnItemClickListener(setDefaultServer);
    }

    public NoDoubleItemClickListener setDefaultServer = new NoDoubleItemClickListener() {

        @Override
        public void onNoDoubleItemClick(AdapterView<?> parent, View view, int _index, long id) {
            // Positions 0 to size-1 are servers, so with 3 servers a click at position 3 opens
            // AddServerActivity, and only when a network is available.
            if (_index == serverList.size()) {// 如果点的是最后一行就跳转到添加服务器界面
                if (Util.isOpenNetwork(context)) {
                    Intent intent = new Intent(context, AddServerActivity.class);
                    startActivity(intent);
                    finish();
                    LogUtil.addLogItemToMap(LogUtil.ES_SM_ADD, "添加服务器");
                } else {
                    Util.showConnectNetDialog(context);
                }
            } else {// 点的不是最后一行就要退出当前的登录状态登录选定的服务器
                // The index is stored and the message service stopped before the thread starts, so
                // the handler can read the saved index once the logout finishes.
                Util.showProgressDialog(context, "", "正在登录，请稍候...");
                LogUtil.addLogItemToMap(LogUtil.ES_LOGOUT_SERVER, "退出登录服务器");
                LogUtil.addLogItemToTable(LogUtil.ES_LOGOUT_SERVER);
                index = _index;
                Util.stopMsgService(context);
                new Thread(loginOutThread).start();
            }
        }
    };

    // 退出登录线程
    Runnable loginOutThread = new Runnable() {

        @Override
        public void run() {
            // 首先发送loginout请求
            ServerDao serverdao = new ServerDao();
            Server server = serverdao.getDefaultServer();
            String server_url = null;
            if (server != null) {
                server_url = server.getServerUrl();
            }
            // The logout request is sent only when a server URL is known, and its reply is
            // ignored; DO_LOGIN is posted either way, so the new login still runs.
            if (!Util.isNullOrEmpty(server_url)) {
                String loginouturl = server_url + "esmain/mobileplatform.do";// 得到后台的url
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                pairs.add(new BasicNameValuePair("act", "loginout"));
                Util.getStringFromURL(loginouturl, pairs);
            }
            dologouthandler.sendEmptyMessage(DO_LOGIN);
        }
    };

    // 处理登录消息，登录选定的服务器
    Handler dologouthandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DO_LOGIN:
                    // Relies on serverList being unchanged since the click, since index is a
                    // position in it.
                    Server clickedserver = (Server) serverList.get(index);
                    clickedServer_Id = clickedserver.getId();
                    // Two ids are used: getServerId is stored in Constants for the login step,
                    // while getId is the one passed to setDefServer.
                    Constants.idOfWillBeDefaultServer = clickedserver.getServerId();
                    defaltLogin(clickedServer_Id);
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Clears the login flag, marks the server as default in the DAO and refreshes the list. It
     * then registers a failure callback that opens LoginActivity with loginflag "fail" and
     * finishes this screen, and starts the login with the will-be-default flag.
     */
    public void defaltLogin(String id) {
        Constants.isLogin = false;
        serverdao.setDefServer(id);
        la.notifyDataSetChanged();
        loginUtil = new LoginUtil(context);
        IshowFailPage = new LoginUtil.IShowFailLoginPage() {

            @Override
            public void showFailLoginPage() {
                Intent intent = new Intent(context, LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("loginflag", "fail");
                intent.putExtras(bundle);
                context.startActivity(intent);
                ((Activity) context).finish();
            }
        };
        loginUtil.setShowLoginFailPage(IshowFailPage);
        loginUtil.loginToMain(Constants.IS_WILL_BE_DEFAULT_SERVER_fLAG);

    }

    @Override
    public void prePage() {
        doBack();
    }

    // 界面返回事件，作为logo时判断是否是第一次登录
    public void backHandler(View v) {
        doBack();
    }

    /**
     * Handles three cases: no default server and not logged in, which starts the double-press
     * exit; a default server but not logged in, which goes to the failed-login page; and logged
     * in, which either leaves the settings title or returns to PersonalSettingActivity.
     */
    private void doBack() {
        if ((serverdao.getDefaultServer() == null) && (!Constants.isLogin)) {// 说明是第一次登陆，并且没有添加服务器
            Util.showToast(context, "您好，请选择一个服务器！或者再按一次退出程序");
            long secondTime = System.currentTimeMillis();
            // Constants.firstTime is static and shared. With a press at 10000 ms it is recorded; a
            // second press at 11500 ms (a gap of 1500, within 2000) exits the app, while a press
            // at 12500 ms (a gap of 2500) only records the new time.
            if (secondTime - Constants.firstTime > 2000) {
                Constants.firstTime = secondTime;
            } else {
                EsenApplication.getInstance().exit();
            }
        } else if ((serverdao.getDefaultServer() != null) && (!Constants.isLogin)) {// 说明不是第一次登陆但是没有登陆时就显示失败登陆页面
            Intent intent = new Intent();
            intent.setClass(context, LoginActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("loginflag", "fail");
            intent.putExtras(bundle);
            context.startActivity(intent);
            finish();
        } else {
            if (titlebar.getText().equals("服务器设置")) {
                tv_finish.setVisibility(View.INVISIBLE);
                titlebar.setText("服务器管理");

                // The list is reloaded and selection mode restored only when isInDeleteState is
                // set; otherwise only the title and the finish button change.
                if (isInDeleteState) {
                    serverdao.getServerListFromTA(serverList);
                    handler.sendEmptyMessage(MANAGE_SERVER_LIST);
                }
            } else {
                Bundle bundle = new Bundle();
                // The number of servers currently in serverList is passed as a string extra.
                bundle.putString("server_count", Long.toString(serverList.size()));// 获得服务器sd数据库中中添加服务器的数量
                Intent intent = new Intent(context, PersonalSettingActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.right_left_in, R.anim.right_left_out);
            }
        }
    }

    /**
     * 返回键响应
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same branches as doBack, except that the first one checks only for a missing default
        // server. With no default server, the double-press prompt appears whatever
        // Constants.isLogin holds.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            Server defServer = serverdao.getDefaultServer();
            if (defServer == null) {// 说明是第一次登陆，并且没有添加服务器
                Util.showToast(context, "您好，请选择一个服务器！或者再按一次退出程序");
                long secondTime = System.currentTimeMillis();
                if (secondTime - Constants.firstTime > 2000) {
                    Constants.firstTime = secondTime;
                } else {
                    EsenApplication.getInstance().exit();
                }
            } else if ((defServer != null) && (!Constants.isLogin)) {// 说明不是第一次登陆但是没有登陆时就显示失败登陆页面
                Intent intent = new Intent();
                intent.setClass(context, LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("loginflag", "fail");
                intent.putExtras(bundle);
                context.startActivity(intent);
                finish();
            } else {
                if (titlebar.getText().equals("服务器设置")) {// 如果是服务器设置界面，并且要要返回后需要改变状态
                    tv_finish.setVisibility(View.INVISIBLE);
                    titlebar.setText("服务器管理");

                    if (isInDeleteState) {
                        serverdao.getServerListFromTA(serverList);
                        handler.sendEmptyMessage(MANAGE_SERVER_LIST);
                    }
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("server_count", Long.toString(serverList.size()));
                    Intent intent = new Intent(context, PersonalSettingActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.right_left_in, R.anim.right_left_out);
                }
            }

            // The back key is always consumed here, so the default finish never happens for it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void serverSettingHandler(View v) {
    }

    /**
     * Caches the row's child views in the convertView tag so that recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView servericon;
        ImageView deleteicon;
        TextView servername;
        TextView serveraddr;
    }

    private ListViewAdapter deletela;

    public NoDoubleItemClickListener deleteServer = new NoDoubleItemClickListener() {

        @Override
        public void onNoDoubleItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The default server is identified by comparing getIslogin with
            // Constants.isDefaltServer, and it can't be deleted while in use.
            Server server = (Server) serverList.get(position);
            if (server.getIslogin().equals(Constants.isDefaltServer)) {// 选中的是默认登陆的服务器时不删
                Util.showToast(context, "您正在用此服务器登录，请先退出。");
            } else {
                // The id is stored in a field because the dialog's listener runs later and
                // receives no position.
                clickedServer_Id = ((Server) serverList.get(position)).getId();
                Util.showAlertDialog(context, "", "确定删除此服务器吗？", deleteoklistener);
            }

        }
    };

    DialogInterface.OnClickListener deleteoklistener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // After the delete, the list is reloaded and DELETE_SERVER_LIST is posted, so the
            // screen stays in delete mode with a fresh adapter that no longer shows the removed
            // row.
            serverdao.deleteServerById(clickedServer_Id);
            serverdao.getServerListFromTA(serverList);
            handler.sendEmptyMessage(DELETE_SERVER_LIST);
            LogUtil.addLogItemToMap(LogUtil.ES_SM_DEL, "删除服务器");
            LogUtil.addLogItemToTable(LogUtil.ES_SM_DEL, false);
        }
    };

    /**
     * Builds a delete-mode row, reusing convertView through its ViewHolder tag. If inflater is
     * null it returns convertView untouched, which may be null.
     */
    public View setDeletedServerListView(int position, View convertView, ViewGroup parent,
            List<Object> serverList, LayoutInflater inflater) {

        ViewHolder viewholder;
        if (inflater != null) {

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.page_servermanage_delete_item, null);
                viewholder = new ViewHolder();
                viewholder.deleteicon = (ImageView) convertView.findViewById(R.id.delete_icon);
                viewholder.servericon = (ImageView) convertView.findViewById(R.id.server_icon);
                viewholder.servername = (TextView) convertView.findViewById(R.id.server_name);
                viewholder.serveraddr = (TextView) convertView.findViewById(R.id.server_addr);
                convertView.setTag(viewholder);
            } else {
                viewholder = (ViewHolder) convertView.getTag();
            }

            viewholder.deleteicon.setImageResource(R.drawable.icon_delete);

            Server server = (Server) serverList.get(position);

            viewholder.servername.setText(server.getServerName());
            viewholder.serveraddr.setText("url:" + server.getServerUrl());
            // Bottom padding is 1% of the list height, so a parent 800 px tall gives 8 px,
            // truncated by the int cast.
            viewholder.serveraddr.setPadding(0, 0, 0, (int) (parent.getHeight() * 0.01));
            viewholder.servericon.setImageResource(R.drawable.icon_serversettings_max);

        }
        return convertView;

    }

    /**
     * Same steps as the settings-title branch of doBack, bound to the finish view.
     */
    public void completeHandler(View v) {
        tv_finish.setVisibility(View.INVISIBLE);
        titlebar.setText("服务器管理");
        if (isInDeleteState) {
            serverdao.getServerListFromTA(serverList);
            handler.sendEmptyMessage(MANAGE_SERVER_LIST);
        }
    }

    /**
     * Each message replaces the adapter and the item click listener together, so clicks always
     * match the rows on screen.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DELETE_SERVER_LIST:

                    deletela = new ListViewAdapter(context, serverList);
                    deletela.setListItemView(new ListViewAdapter.ListItemView() {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent,
                                List<Object> serverList, LayoutInflater inflater) {
                            return setDeletedServerListView(position, convertView, parent,
                                    serverList, inflater);

                        }
                    });
                    lv.setAdapter(deletela);
                    deletela.notifyDataSetChanged();
                    // In delete mode, clicks go to deleteServer, which asks for confirmation
                    // instead of logging in.
                    lv.setOnItemClickListener(deleteServer);
                    break;

                case MANAGE_SERVER_LIST:

                    la = new ServerListViewAdapter(context, serverList, handler);
                    lv.setAdapter(la);
                    la.notifyDataSetChanged();
                    lv.setOnItemClickListener(setDefaultServer);
                    // Only the switch back to selection mode clears isInDeleteState.
                    isInDeleteState = false;
                    break;

            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onDestroy() {
        // Writes the enter/exit log entry that onCreate added to the map.
        LogUtil.addLogItemToTable(LogUtil.ES_SM_IN_OUT);
        super.onDestroy();
    }


    /**
     * Every touch goes to mGestureDetector first, then to normal dispatch; the super result is
     * returned, so gesture detection never consumes the event.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {

        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

}
