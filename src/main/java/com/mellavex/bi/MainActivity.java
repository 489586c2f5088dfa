/*
 * Shows the portal list for the current server in a pull-to-refresh grid, first copying server
 * URL, user, server id, uuid and session id from the launching intent into the shared AppConst
 * fields. At start it does one of three things: loads the cached list from the local database when
 * offline, downloads a fresh list when a session id is known, or logs in on a worker thread and
 * downloads only after a successful reply. Worker threads hand their results to handler, whose
 * LOGIN and PORTAL_LIST cases update the grid on the main thread. A long press enters a delete
 * mode in which tapped positions collect in delArrList until the user deletes or cancels.
 */
package com.mellavex.bi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.main.service.NetworkStateService;
import com.mellavex.file.FileUtil;
import com.mellavex.file.HttpDownloader;
import com.mellavex.log.LogDao;
import com.mellavex.log.LogsUtil;
import com.mellavex.portallist.PortalAdapter;
import com.mellavex.portallist.PortalItem;
import com.mellavex.portallist.PortalListDbOperate;
import com.mellavex.util.AppConst;
import com.mellavex.util.DESede;
import com.mellavex.util.DeviceInfoHelper;
import com.mellavex.util.LogUtil;
import com.mellavex.util.StrFunc;
import com.mellavex.util.StringMap;
import com.mellavex.util.Util;
import com.esenutil.log.LogItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also listens for the esenmsg.inf broadcast so the offline banner follows connectivity changes
 * while the screen is open.
 */
public class MainActivity extends BIBaseActivity implements View.OnClickListener {

	/**
	 * Values of Message.what sent to handler; the log sender's reply uses the literal case 303030
	 * instead.
	 */
	private final int LOGIN = 0;// 登录
	private final int PORTAL_LIST = 1;// 登录成功后下载门户列表

	public static final String PORTAL_DATA_KEY = "portaldata";// 门户信息在intent中的键值
	private PullToRefreshGridView mPullRefreshGridView;
	private ArrayList<PortalItem> portalList = new ArrayList<PortalItem>();
	private PortalAdapter portalAdapter;
	TextView titleView;

	/**
	 * True while in delete mode; taps then toggle selection instead of opening a portal, and
	 * pull-down refresh stops without downloading.
	 */
	private Boolean onDelState = false;
	/**
	 * Positions into a portal list marked for removal; cleanPortal also fills it with positions of
	 * the previous list before deleting them.
	 */
	private ArrayList<Integer> delArrList = new ArrayList<Integer>();

	private MainBroadcastReceiver networkChangeReceiver;

	private String org_2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		// Prepares the log table before any of the log calls below write to it.
		LogDao logDao = new LogDao();
		logDao.createTable();

		Intent itt = getIntent();
		String serverUrl = itt.getStringExtra("esen_url");
		String jsonid = itt.getStringExtra("esen_sessionid");
		// Without a server URL in the intent, AppConst keeps its current values and the online
		// flag comes only from the device's network state.
		if (serverUrl == null || serverUrl.isEmpty()) {
			NetworkStateService.setIsOnline(Util
					.isNetworkConnected(MainActivity.this));
		} else {
			Boolean isOnline = itt.getBooleanExtra("esen_isOnline", false);
			NetworkStateService.setIsOnline(isOnline);
			AppConst.serverUrl = serverUrl;
			AppConst.userName = itt.getStringExtra("esen_id");
			String password = itt.getStringExtra("esen_pw");
			AppConst.serverId = itt.getStringExtra("esen_serverid");
			AppConst.uuid = itt.getStringExtra("esen_uuid");
			// An empty session id forces the offline flag, so initActivity shows the cached list
			// rather than logging in.
			if (jsonid != null && !jsonid.isEmpty()) {
				AppConst.jsessionId = "JSESSIONID=" + jsonid;
			} else {
				AppConst.jsessionId = "";
				NetworkStateService.setIsOnline(false);
			}
			org_2 = itt.getStringExtra("esen_org");
			try {
				String key = "DESEDE_KEY_PLACEHOLDER";
				// The password arrives DESede-encrypted; if decoding throws, the error is only
				// logged and AppConst.userPw keeps whatever value it had before.
				AppConst.userPw = DESede.decode(password, key);
			} catch (Exception e) {
				e.printStackTrace();
				LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
			}
		}
		// initActivity chooses between local load, download and login using the online flag set
		// above.
		initActivity();
		// 判断是否在线
		RelativeLayout rl = (RelativeLayout) this.findViewById(R.id.main_offline);
		TextView tv_setting = (TextView) findViewById(R.id.tv_setting);
		TextView tv_online = (TextView) findViewById(R.id.tv_online);
		boolean isOnLine = NetworkStateService.getIsOnline();
		// Three banner states: no device network shows the hint plus the settings link; network
		// present but server unreachable shows a same-network hint without the link; otherwise the
		// banner is hidden.
		if (!Util.isNetworkConnected(this)) {
			rl.setVisibility(View.VISIBLE);
			tv_online.setText("无法连接服务器，请开启网络");
			tv_setting.setVisibility(View.VISIBLE);
		} else if (!isOnLine) {
			tv_online.setText("无法连接服务器，请检查是否在同一网络");
			rl.setVisibility(View.VISIBLE);
			tv_setting.setVisibility(View.GONE);
		} else {
			rl.setVisibility(View.GONE);
		}
		tv_setting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Util.showConnectNetDialog(MainActivity.this);
			}
		});

		// 记录在线才发送的日志
		LogsUtil.opNameMap.clear();
		LogsUtil.getLogNameJson(this);
		LogsUtil.addLogItemToMap(LogsUtil.ESENBI_IO, "进入移动分析");
		LogsUtil logUtil = new LogsUtil(handler, this);
		logUtil.sendLogOnClock();

	}

	/**
	 * 返回键、编辑按钮初始化
	 */
	private void initActivity() {
		ImageButton btn = (ImageButton) findViewById(R.id.btn_ptl_back);
		btn.setOnClickListener(this);

		Button cbtn = (Button) findViewById(R.id.btn_ptl_cancel);
		cbtn.setOnClickListener(this);

		titleView = (TextView) findViewById(R.id.txt_ptl_main);

		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.portal_gridview);
		// Pull-down downloads only when online, outside delete mode and with a session id; every
		// other path calls onRefreshComplete at once so the spinner does not hang, and an offline
		// pull also records a failed refresh log entry.
		mPullRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						if (NetworkStateService.getIsOnline()) {
							if (!onDelState && !AppConst.jsessionId.isEmpty()) {

								downloadPortalList();
							} else {
								mPullRefreshGridView.onRefreshComplete();
							}
						} else {
							Util.showNoNeworkToast(MainActivity.this);
							mPullRefreshGridView.onRefreshComplete();
							LogsUtil.addLogItemToMap(LogsUtil.ESENBI_PORTALLIST_REFRESH,
									"刷新门户列表");
							LogsUtil.addLogItemToTable(LogsUtil.ESENBI_PORTALLIST_REFRESH,
									false);
						}

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {

					}
				});
		// Starts the spinner immediately; setupGridView or the failure branch of PORTAL_LIST stops
		// it.
		mPullRefreshGridView.setRefreshing();

		FileUtil file = new FileUtil();
		file.creatRootDir();

		// 从本地读取门户列表
		if (!NetworkStateService.getIsOnline()) {
			loadLocalPortalList();
			Util.showNoNeworkToast(this);
		} else {
			// 已有会话
			if (!AppConst.jsessionId.isEmpty()) {
				// 下载服务器端最新的门户列表
				if (NetworkStateService.getIsOnline()) {
					Util.showProcessDlg(this, "正在下载门户列表...");
					downloadPortalList();
				} else {
					loadLocalPortalList();

				}
			} else {
				// 没有会话时先登录
				new Thread(runnable).start();
			}
		}

		Button delBtn = (Button) findViewById(R.id.btn_ptl_del);
		delBtn.setOnClickListener(this);
		
		 // Registered here and unregistered in onDestroy; each esenmsg.inf broadcast redraws the
		 // banner through setOfflineView.
		 IntentFilter intentFilter =new IntentFilter();
		 intentFilter.addAction("esenmsg.inf");
		 networkChangeReceiver =new MainBroadcastReceiver();
		 registerReceiver(networkChangeReceiver,intentFilter);

	}

	private void loadLocalPortalList() {
		// Fills portalList from the database; the grid is built only when at least one portal was
		// found.
		PortalListDbOperate db = new PortalListDbOperate(this);
		try {
			db.queryPortals(portalList);
		} finally {
			db.close();
		}
		if (portalList.size() > 0) {
			setupGridView();
		}

	}

	private void setupGridView() {

		// Image options are read from serverId/portallist/imageoptions.txt under the SD path,
		// split into lines on CRLF and into key and value on "="; a read failure is only logged
		// and the adapter still receives the map.
		String destDir = FileUtil.getSdPath() + AppConst.serverId
				+ File.separator + "portallist" + File.separator;
		StringMap strMap = new StringMap("\r\n", "=");
		try {
			strMap.loadFromFile(destDir + "imageoptions.txt");
		} catch (Exception e1) {
			LogUtil.d("esenbi", "解析门户图片列表失败");
			LogsUtil.addExceptionLog(e1.getMessage(), LogsUtil.getStackTrace(e1));
		}

		// The adapter is created once over portalList itself; later calls pass new image options
		// and notify, since portalList is changed in place.
		if (portalAdapter == null) {
			portalAdapter = new PortalAdapter(this, R.layout.portal_item,
					portalList, strMap);
			mPullRefreshGridView.getRefreshableView().setAdapter(portalAdapter);
		} else {
			portalAdapter.resetPortalData(strMap);
			portalAdapter.notifyDataSetChanged();
		}

		mPullRefreshGridView.onRefreshComplete();
		// Listeners are attached again on every rebuild of the grid.
		setupClick(mPullRefreshGridView.getRefreshableView());
	}

	// 设置选择或者编辑
	private void setupClick(GridView gridview) {
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Outside delete mode a tap opens ReportListActivity, passing the portal name
				// under PORTAL_DATA_KEY.
				if (!onDelState) {
					PortalItem item = portalList.get(position);
					Intent intent = new Intent(MainActivity.this,
							ReportListActivity.class);
					intent.putExtra(PORTAL_DATA_KEY, item.getPortalName());
					startActivity(intent);
				} else {
					setOnSelectOrNot(position);
				}
			}
		});
		gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 设置下拉刷新禁用
				mPullRefreshGridView.setPullToRefreshEnabled(false);
				changeTitleBtnsVisibility(true);
				setOnSelectOrNot(position);
				return true;
			}
		});

		gridview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}

	private void setOnSelectOrNot(int position) {
		setSelectedArr(position);
		portalAdapter.setArrList(delArrList);
		portalAdapter.updateItemView(mPullRefreshGridView.getRefreshableView(),
				position);
	}

	/* 选择按钮哪个被选中，存到数组中 */
	public void setSelectedArr(int position) {
		// indexOf(Object) looks up the Integer value while remove(int) removes by index, so
		// tapping a selected position again unselects it. E.g. [2,5], tap 5: found at index 1,
		// list becomes [2] and the title reads 1 item.
		int index = delArrList.indexOf(position);
		if (index > -1) {
			delArrList.remove(index);
		} else {
			delArrList.add(position);
		}
		titleView.setText("已选中" + delArrList.size() + "项");
	}

	/* 修改标题与按钮可见性 */
	private void changeTitleBtnsVisibility(boolean visible) {
		// Mode flag, adapter and buttons change together: delete and cancel appear while back
		// hides, and the reverse on leaving.
		onDelState = visible;
		portalAdapter.setDelState(onDelState);
		portalAdapter.notifyDataSetChanged();

		Button btn = (Button) findViewById(R.id.btn_ptl_del);
		btn.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

		Button cbtn = (Button) findViewById(R.id.btn_ptl_cancel);
		cbtn.setVisibility(visible ? View.VISIBLE : View.GONE);

		ImageButton bbtn = (ImageButton) findViewById(R.id.btn_ptl_back);
		bbtn.setVisibility(!visible ? View.VISIBLE : View.GONE);
	}

	/* 解析json,更新门户列表存到本地 */
	private void savePortalData(String jsonStr) {
		ArrayList<PortalItem> tmpPortalList;
		PortalListDbOperate db = new PortalListDbOperate(this);
		// A shallow copy of the old list is kept so cleanPortal can find portals the server no
		// longer returns.
		tmpPortalList = (ArrayList<PortalItem>) portalList.clone();
		try {
			// portalList is cleared before parsing; if parsing throws midway it keeps only the
			// items read so far, and cleanPortal is skipped.
			portalList.clear();
			JSONArray jsonArray = new JSONArray(jsonStr);
			db.createTabel();
			// Every entry must have img and caption strings; each item is saved to the database
			// and appended to portalList.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				PortalItem item = new PortalItem();
				item.setImagname(jsonObject.getString("img"));
				item.setPortalName(jsonObject.getString("caption"));
				db.savePortalItem(item);
				portalList.add(item);
			}
			cleanPortal(tmpPortalList);

		} catch (Exception e) {
			LogUtil.d("esenbi", "解析门户列表出错");
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		} finally {
			db.close();
		}
	}

	/**
	 * Marks in delArrList each old position whose name matches no new portal ignoring case, then
	 * deletes those from the old copy with their data and folders. A position is added only when
	 * the inner loop reaches the last new item without a match. E.g. old [A,B,C], new [a,C]: B at
	 * 1 matches nothing, so delArrList = [1]. An empty new list marks every old position.
	 */
	private void cleanPortal(ArrayList<PortalItem> tmpPortalList) {
		int tmpSize = tmpPortalList.size();
		if (tmpSize == 0) {
			return;
		}
		int ptArrSize = portalList.size();
		delArrList.clear();
		if (ptArrSize == 0) {
			for (int i = 0; i < tmpSize; i++) {
				delArrList.add(i);
			}
		} else {
			for (int i = 0; i < tmpSize; i++) {
				String tmpPtName = tmpPortalList.get(i).getPortalName();
				for (int j = 0; j < ptArrSize; j++) {
					if (!tmpPtName.equalsIgnoreCase(portalList.get(j)
							.getPortalName())) {
						if (j == ptArrSize - 1) {
							delArrList.add(i);
						}
					} else {
						break;
					}
				}
			}
		}
		delPortals(tmpPortalList);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ptl_back:
			// Back writes the analysis log entry, then sends key event 4, the Android back key,
			// through a shell command; if that throws, the process exits.
			LogsUtil.addLogItemToTable(LogsUtil.ESENBI_IO);

			Runtime runtime = Runtime.getRuntime();
			try {
				runtime.exec("input keyevent 4");
			} catch (Exception e) {
				LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
				System.exit(0);
			}

			break;
		case R.id.btn_ptl_cancel:
			// Cancel clears the selection, restores the title, leaves delete mode and re-enables
			// pull-down refresh.
			if (delArrList.size() > 0) {
				delArrList.clear();
				portalAdapter.notifyDataSetChanged();
			}
			titleView.setText("门户列表");
			changeTitleBtnsVisibility(false);
			mPullRefreshGridView.setPullToRefreshEnabled(true);
			break;
		case R.id.btn_ptl_del:
			askDel();
			break;
		default:
			break;
		}
	}

	private void askDel() {
		// Confirming deletes the selected positions of portalList through delPortals.
		String content = "您确定要删除已选中的" + delArrList.size() + "个门户？";
		Util.showConfirmDialog(this, "删除门户", content, "确认", "取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						delPortals(portalList);
					}
				});
	}

	/**
	 * Removes the entries at delArrList positions from the given list, along with their database
	 * data and folder. Positions are sorted and walked from highest to lowest so each removal
	 * leaves the indexes still pending unchanged; e.g. [1,3] removes index 3 first, then 1. With
	 * no positions nothing is done.
	 */
	private void delPortals(ArrayList<PortalItem> portalArrList) {
		LogsUtil.addLogItemToMap(LogsUtil.ESENBI_PORTALLIST_DEL, "删除门户列表");

		PortalListDbOperate db = null;
		PortalItem ptItem;
		int index;
		int size = delArrList.size();
		if (size >= 1) {
			db = new PortalListDbOperate(this);
			Collections.sort(delArrList);
			try {
				for (int i = size - 1; i >= 0; i--) {
					index = delArrList.get(i);
					ptItem = portalArrList.get(index);
					db.dropPortalData(ptItem.getPortalName());
					deletePortalFile(ptItem.getPortalName()); // 删除文件夹
					portalArrList.remove(index);
					delArrList.remove(i);
				}
				LogsUtil.updateLogItemByOperId(LogsUtil.ESENBI_PORTALLIST_DEL,
						"删除门户成功");
			} catch (Exception e) {
				LogUtil.d("esenbi", "删除门户出现异常");
				LogsUtil.updateLogItemByOperId(LogsUtil.ESENBI_PORTALLIST_DEL,
						"删除门户出现异常", 3);
				LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
			} finally {
				portalAdapter.notifyDataSetChanged();
				delArrList.clear();
				titleView.setText("门户列表");
				changeTitleBtnsVisibility(false);
				mPullRefreshGridView.setPullToRefreshEnabled(true);

				LogsUtil.addLogItemToTable(LogsUtil.ESENBI_PORTALLIST_DEL);

				try {
					db.close();
				} catch (Exception e) {
					LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
				}
			}

		}
	}

	private void deletePortalFile(String portalName) {
		// Relative folder serverId/MD5-of-portal-name/, resolved and removed by FileUtil.
		String path = AppConst.serverId + File.separator
				+ Util.getMD5Str(portalName) + File.separator;
		FileUtil fileUtil = new FileUtil();
		fileUtil.removeDir(path);
	}

	Runnable runnable = new Runnable() {
		// Posts the raw login reply, which is null when the request failed or did not return HTTP
		// 200.
		public void run() {
			String returnData = doLoginServer();
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("returnData", returnData);
			msg.setData(data);
			msg.what = LOGIN;
			handler.sendMessage(msg);
		}
	};

	/**
	 * Created together with the activity, so its messages are handled on the main thread and may
	 * update views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOGIN:
				String returnData = msg.getData().getString("returnData");
				// Only text before the first semicolon counts, and login succeeds only if it is
				// the number 1. E.g. "1;abc" gives n = 1 and starts the download; "0" or "error"
				// leaves n = 0 and shows the cached list.
				int n = 0;
				if (returnData == null) {
					returnData = "连接服务器失败";
					Util.showToast(EsenApplication.getContext(), returnData);
					break;
				}
				// 只取分号前的部分
				if (returnData.contains(";"))
				{
					String[] strs = returnData.split(";");
					if (strs.length > 0) {
						returnData = strs[0];
					}
				}
				if (StrFunc.isNumber(returnData)) {
					// 登录成功返回1
					n = Integer.parseInt(returnData);
				}
				if (n == 1) {
					hideOfflineTip();
					Util.showToast(EsenApplication.getContext(), "登录成功");
					Util.showProcessDlg(MainActivity.this, "正在下载门户列表...");
					downloadPortalList(); // 登录成功后再下载门户列表
				} else {
					Util.showToast(EsenApplication.getContext(), "登录失败");
					loadLocalPortalList();
				}
				break;
			case PORTAL_LIST:
				String returnData2 = (String) msg.obj;
				try {
					// An empty string means the download, unzip or read failed, so the cached list
					// is shown. A reply of "[]" still goes through savePortalData, which empties
					// the list and deletes every previously stored portal.
					if (!returnData2.isEmpty()) {
						hideOfflineTip();
						savePortalData(returnData2);
						setupGridView();
						//服务器未添加门户，查看更新后的界面
						if ("[]".equalsIgnoreCase(returnData2)) {
							Util.showToast(MainActivity.this, "您还没有为当前服务器添加门户");
						}
						//更新下载门户列表的日志信息
						LogsUtil.updateLogItemByOperId(
								LogsUtil.ESENBI_PORTALLIST_DOWN, "下载门户列表成功");
					} else {
						mPullRefreshGridView.onRefreshComplete();
						loadLocalPortalList();
						Util.showToast(MainActivity.this, "下载门户列表失败");

						LogsUtil.updateLogItemByOperId(
								LogsUtil.ESENBI_PORTALLIST_DOWN, "下载门户列表失败",
								3);
					}
					LogUtil.d("esenbi", returnData2);
					LogsUtil.addLogItemToTable(LogsUtil.ESENBI_PORTALLIST_DOWN);
				} finally {
					// The progress dialog is hidden in every outcome, including exceptions.
					Util.hideProcessDlg();
				}
				break;
			case 303030:
				// 删除相应url已上传的日志数据
				String url2Send = (String) msg.obj;
				// Deletes the log rows for the uploaded url, passing arg1 along with it.
				LogDao logDao = new LogDao();
				logDao.deleteByUrl(url2Send, msg.arg1);
				break;
			default:
				Util.hideProcessDlg();
			}
		}
	};

	private void hideOfflineTip() {

		// Any successful login or download marks the app online and hides the banner.
		NetworkStateService.setIsOnline(true);
		RelativeLayout rl = (RelativeLayout) this
				.findViewById(R.id.main_offline);
		rl.setVisibility(View.GONE);
	}

	private void downloadPortalList() {
		new Thread() {
			public void run() {
				LogsUtil.addLogItemToMap(LogsUtil.ESENBI_PORTALLIST_DOWN,
						"下载门户列表");

				HttpDownloader downloader = new HttpDownloader();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("action", "getportallist"));
				// str stays empty unless download, unzip and read all succeed, and PORTAL_LIST
				// treats empty as failure.
				String str = "";
				String downloadDir = "download";
				// 下载到本地的文件名
				String downLoadFile = Util.getRandomStr() + ".zip";
				// 按serverid区分的门户列表目录
				String destDir = AppConst.serverId + File.separator
						+ "portallist" + File.separator;

				int result = downloader.downFile(AppConst.serverUrl
						+ "bimobile.do", downloadDir, downLoadFile, params);

				// Only a return of 0 from downFile is treated as success; any other value skips
				// unzipping.
				if (result == 0) {
					FileUtil fu = new FileUtil();
					try {
						downLoadFile = downloadDir + File.separator
								+ downLoadFile;
						int re = fu.unzipFile(downLoadFile, destDir);
						if (re == 0) {
							String filename = destDir + "portals.txt";
							str = fu.readFile(filename);
						}
						// The zip is removed whether or not unzipping returned 0, but an exception
						// skips the removal.
						fu.removeFile(downLoadFile);
					} catch (Exception e) {
						e.printStackTrace();

						// The exception text replaces the detail of the pending download log entry
						// when that entry exists.
						LogItem logItem = LogsUtil.LogMap
								.get(LogsUtil.ESENBI_PORTALLIST_DOWN);
						if (logItem != null) {
							logItem.setOpDetail(e.getMessage()); // 更新opDetail日志信息为异常信息
						}
						LogsUtil.addExceptionLog(e.getMessage(),
								LogsUtil.getStackTrace(e));
					}
				}
				Message message = new Message();
				message.what = PORTAL_LIST;
				// Trimmed so a reply made only of whitespace counts as empty.
				message.obj = str.trim();
				handler.sendMessage(message);
			}
		}.start();
	}

	/**
	 * 登录服务器
	 * 
	 * @return String
	 */
	private String doLoginServer() {

		// Posts id, pw, act=login and device parameters as a UTF-8 form, with 12-second connect
		// and read timeouts. Returns the body only on HTTP 200, otherwise null, and on 200 copies
		// any JSESSIONID cookie into AppConst.jsessionId for later requests.
		String uuid = AppConst.uuid;
		String url = AppConst.serverUrl + "esmain/mobileplatform.do";
		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", AppConst.userName));
		params.add(new BasicNameValuePair("pw", AppConst.userPw));
		params.add(new BasicNameValuePair("act", "login"));
		DeviceInfoHelper.setDeviceParams(params);

		String result = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams p = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(p, 12 * 1000);
		HttpConnectionParams.setSoTimeout(p, 12 * 1000);

		try {

			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// 从服务器获取信息
			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				// 保存JSESSIONID到内存中
				CookieStore mCookieStore = httpClient.getCookieStore();
				List<Cookie> cookies = mCookieStore.getCookies();
				if (cookies.isEmpty()) {
					Util.showToast(EsenApplication.getContext(), "保存用户信息失败");
				} else {
					// When several JSESSIONID cookies are present, the last one wins.
					for (int i = 0; i < cookies.size(); i++) {
						// 取得JSESSIONID
						if ("JSESSIONID".equals(cookies.get(i).getName())) {
							String sessionId = cookies.get(i).getValue();
							AppConst.jsessionId = "JSESSIONID=" + sessionId;
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.d("esenbi", "登录服务器失败！");
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		}
		return result;
	}

	/**
	 * Builds a UUID whose high 64 bits are the hash of the Android ID and whose low 64 bits
	 * combine the device-id hash shifted left 32 bits with the SIM-serial hash; null values become
	 * the text "null" through the string concatenation.
	 */
	public String getDeviceUuid() {
		// Using the common IDs, IMEI (telephony) and android_id
		final TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice = "" + tm.getDeviceId();
		final String tmSerial = "" + tm.getSimSerialNumber();
		final String androidId = ""
				+ Settings.Secure.getString(
						getContentResolver(),
						Settings.Secure.ANDROID_ID);

		// Throwing these together, we get a practically unique ID
		final UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());

		return deviceUuid.toString();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in initActivity.
		unregisterReceiver(networkChangeReceiver);
		super.onDestroy();
	}

	public class MainBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			setOfflineView((Activity) context, intent);
		}
	}

	/**
	 * Same three banner states as onCreate, but server reachability comes from the broadcast's
	 * isonline extra, and the settings link is bound again to the given activity.
	 */
	public void setOfflineView(Activity activity, Intent intent) {
		String type = intent.getAction();
		final Activity acontext = activity;
		if ("esenmsg.inf".equals(type)) {
			boolean isOnLine = intent.getExtras().getBoolean("isonline");
			RelativeLayout rl = (RelativeLayout) activity.findViewById(R.id.main_offline);
			TextView tv_setting = (TextView) activity.findViewById(R.id.tv_setting);
			TextView tv_online = (TextView) activity.findViewById(R.id.tv_online);
			if (!Util.isNetworkConnected(this)) {
				rl.setVisibility(View.VISIBLE);
				tv_online.setText("无法连接服务器，请开启网络");
				tv_setting.setVisibility(View.VISIBLE);
			} else if (!isOnLine) {
				tv_online.setText("无法连接服务器，请检查是否在同一网络");
				rl.setVisibility(View.VISIBLE);
				tv_setting.setVisibility(View.GONE);
			} else {
				rl.setVisibility(View.GONE);
			}
			tv_setting.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Util.showConnectNetDialog(acontext);
				}
			});
		}

	}
}
