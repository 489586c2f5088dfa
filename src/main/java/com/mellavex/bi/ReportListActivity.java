/*
 * Shows the reports of one portal in a pull-to-refresh grid. initActivity either downloads the
 * list on a background thread or loads the copy cached in a per-portal database. The download
 * thread unzips the archive, reads rpts.txt and posts the text to handler. On the main thread,
 * handler parses the JSON into the static reportList, caches each item in the database and
 * rebuilds the grid. Tapping a report starts another activity with the session values and the
 * item's position.
 */
package com.mellavex.bi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mellavex.esenface.R;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.main.service.NetworkStateService;
import com.mellavex.file.FileUtil;
import com.mellavex.file.HttpDownloader;
import com.mellavex.log.LogsUtil;
import com.mellavex.reportlist.ReportAdapter;
import com.mellavex.reportlist.ReportItem;
import com.mellavex.reportlist.ReportListDbOperate;
import com.mellavex.util.AppConst;
import com.mellavex.util.StringMap;
import com.mellavex.util.Util;
import com.esenutil.log.LogItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportListActivity extends BIBaseActivity {
	private PullToRefreshGridView mPullRefreshGridView;
	public static final String PORTAL_INDEX_DATA = "portal_index";
	public static final String PORTAL_NAME_DATA = "portal_name";
	public static final String REPORT_ITEM_DATA = "report_item_data";
	/**
	 * Static, so it is shared by every instance and readable through getReportList; both the
	 * download path and the database path fill it.
	 */
	public static List<ReportItem> reportList = new ArrayList<ReportItem>();
	/**
	 * The what code of the only message handler acts on.
	 */
	private final int REPORT_LIST = 0;
	private String portalName;
	/**
	 * Relative directory serverId/md5(portalName)/; used as the unzip target and as the prefix for
	 * rpts.txt and imageoptions.txt.
	 */
	private String portalDriPath;
	private ReportAdapter reportAdapter;
	/**
	 * 用于限止重复加载
	 */
	private boolean isNeedReload = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The portal name is the title, the database key and the download caption, and its hash
		// names the directory and the archive.
		portalName = getIntent().getStringExtra("portaldata");
		// The same log key is written to the table when the back button is tapped or a key is
		// pressed.
		LogsUtil.addLogItemToMap(LogsUtil.ESENBI_REPORTLIST_IO, "进入报表列表",
				"EBI$39$/root/products/ebi/public/mobileportal/" + portalName
						+ ".mportal", portalName, true);
		// Must run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_rpt_list);

		initActivity();
	}

	private void initActivity() {
		// For example, serverId "s1" and a portal hash h give "s1/h/".
		portalDriPath = new StringBuilder().append(AppConst.serverId)
				.append(File.separator).append(Util.getMD5Str(portalName))
				.append(File.separator).toString();
		setTitleBar();
		ImageButton backBtn = (ImageButton) findViewById(R.id.btn_rptlist_back);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogsUtil.addLogItemToTable(LogsUtil.ESENBI_REPORTLIST_IO);
				finish();
			}
		});
		TextView txView = (TextView) findViewById(R.id.report_list_title_text);
		txView.setText(portalName);
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.report_list_gridview);
		mPullRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// Only the service flag is checked here, while the first load also checks
						// actual connectivity.
						if (NetworkStateService.getIsOnline()) {
							downloadPortalList();
						} else {
							Util.showNoNeworkToast(ReportListActivity.this);
							// Ends the indicator at once, since no handler message will arrive.
							mPullRefreshGridView.onRefreshComplete();
						}
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
					}
				});
		// Shows the refresh indicator; it is ended by onRefreshComplete in setupGridView or in
		// handler's empty-data branch.
		mPullRefreshGridView.setRefreshing();
		// 在线时下载报表列表，否则读取离线数据
		if (NetworkStateService.getIsOnline()
				&& Util.isNetworkConnected(this)) {
			Util.showProcessDlg(ReportListActivity.this, "正在下载报表列表...");
			downloadPortalList();
		} else {
			loadLocalRptList();
		}
	}

	private void setTitleBar() {

	}

	private void loadLocalRptList() {
		ReportListDbOperate db = new ReportListDbOperate(ReportListActivity.this, portalName);
		try {
			// Fills the static reportList in place; the finally block closes the database even if
			// the query throws.
			db.queryReportList(reportList);
		} finally {
			db.close();
		}
		// With no cached rows, only a toast is shown and the grid is not built.
		if (reportList.size() == 0) {
			Util.showToast(this, "未能找到对应的报表列表离线数据！");
		} else {
			setupGridView();
		}
	}

	private void downloadPortalList() {
		// Network and file work run off the main thread; the result goes back through handler
		// because views can only be touched on the UI thread.
		new Thread() {

			@Override
			public void run() {
				LogsUtil.addLogItemToMap(LogsUtil.ESENBI_REPORTLIST_DOWN,
						"下载报表列表");
				HttpDownloader downloader = new HttpDownloader();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("action", "getreportlist"));
				params.add(new BasicNameValuePair("caption", portalName));
				// Stays empty unless the download, unzip and read all succeed; handler treats an
				// empty string as a portal without reports.
				String str="";
				// The archive is named from the portal hash plus ".zip" and saved under the
				// download directory.
				String downLoadFile = new StringBuilder().append(
						Util.getMD5Str(portalName)).append(".zip").toString();
				int result = downloader.downFile(
						new StringBuilder().append(AppConst.serverUrl).append(
								"bimobile.do").toString(),
						"download", downLoadFile,
						params);
				// A result of 0 counts as success, as does a flag of 0 from unzipFile.
				if (result == 0) {
					FileUtil fu = new FileUtil();
					try {
						try {
							downLoadFile = "download"
									+ File.separator + downLoadFile;
							int flag = fu.unzipFile(downLoadFile, portalDriPath);
							if (flag == 0) {
								str = fu.readFile(new StringBuilder().append(
										portalDriPath).append("rpts.txt")
										.toString());
							}
						} finally {
							// Deletes the archive whether the unzip or read succeeded or threw.
							fu.removeFile(downLoadFile);
						}
					} catch (Exception e) {
						e.printStackTrace();
						LogItem logItem = LogsUtil.LogMap
								.get(LogsUtil.ESENBI_REPORTLIST_DOWN);
						if (logItem != null) {
							logItem.setOpDetail(e.getMessage());
						}
						LogsUtil.addExceptionLog(e.getMessage(),
								LogsUtil.getStackTrace(e));
					}
				}
				Message message = new Message();
				message.what = REPORT_LIST;
				// Trimming makes whitespace-only content count as empty.
				message.obj = str.trim();
				handler.sendMessage(message);
			}
		}.start();
	}

	private void setupGridView() {
		GridView gridview = mPullRefreshGridView.getRefreshableView();
		// Lines are split on "\r\n" and keys from values on "="; if loading fails, the error is
		// logged and the empty map is still passed on.
		StringMap strMap = new StringMap("\r\n", "=");
		try {
			strMap.loadFromFile(new StringBuilder().append(FileUtil.getSdPath())
					.append(portalDriPath).append("imageoptions.txt")
					.toString());
		} catch (Exception e1) {
			LogsUtil.addExceptionLog(e1.getMessage(),LogsUtil.getStackTrace(e1));
		}
		// The adapter shares the static reportList, so later changes show after
		// notifyDataSetChanged.
		reportAdapter = new ReportAdapter(this, R.layout.report_item,
				reportList, strMap, portalDriPath, gridview);
		gridview.setAdapter(reportAdapter);
		mPullRefreshGridView.onRefreshComplete();
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ReportItem item = reportList.get(position);
				Intent intent = new Intent();
				// setPackage keeps this implicit intent inside the app.
				intent.setAction("com.mellavex.bi.subactivity1");
				intent.setPackage(getPackageName());
				Bundle b = new Bundle();
				b.putString("JSESSIONID", AppConst.jsessionId);
				b.putString("serverId", AppConst.serverId);
				b.putString("serverUrl", AppConst.serverUrl);
				b.putString("userName", AppConst.userName);
				b.putString("userPw", AppConst.userPw);
				b.putString("uuid", AppConst.uuid);
				b.putBoolean("isonline",
						NetworkStateService.getIsOnline());
				b.putString(PORTAL_NAME_DATA, portalName);
				b.putInt(PORTAL_INDEX_DATA, position);
				// The start time comes from the ES_START_FINISH log item; if it is missing or 0,
				// the current time is used.
				long start = 0;
				LogItem li = LogUtil.LogMap.get(LogUtil.ES_START_FINISH);
				if (li != null) {
					start = li.getStart();
				}

				if (start == 0) {
					start = System.currentTimeMillis();
				}

				b.putLong("currentTime", start);
				intent.putExtras(b);
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				// Tells onResume to refresh the adapter when the user comes back.
				isNeedReload = true;
			}
		});
	}

	/**
	 * Created as a field on the main thread, so handleMessage runs there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REPORT_LIST:
				Util.hideProcessDlg();
				String returnData = (String) msg.obj;
				// 返回数据为空时提示当前门户不存在报表
				if (!returnData.isEmpty()) {
					
					// If parsing fails, saveReportData only logs, so the grid is rebuilt with an
					// empty list.
					reportList.clear();
					saveReportData(returnData);
					setupGridView();
					// "[]" parses to zero items, so the grid is empty and this toast explains why.
					if("[]".equalsIgnoreCase(returnData)){
						Util.showToast(ReportListActivity.this,"您还没有为当前门户添加报表");
					}
					LogsUtil.updateLogItemByOperId(
							LogsUtil.ESENBI_REPORTLIST_DOWN, "下载报表列表成功");
				} else {
					// The old grid is kept and only the indicator is ended; the log item is
					// updated with level 3.
					mPullRefreshGridView.onRefreshComplete();
					Util.showToast(ReportListActivity.this, "当前门户不存在报表");
					LogsUtil.updateLogItemByOperId(
							LogsUtil.ESENBI_REPORTLIST_DOWN, "当前门户不存在报表",
							3);
				}
				// Runs in both branches, so each download writes one log row.
				LogsUtil.addLogItemToTable(LogsUtil.ESENBI_REPORTLIST_DOWN);
				break;
			}
		}
	};

	/**
	 * 解析报表数据并，并缓存到数据库
	 * 
	 * @param reportDataStr
	 */
	private void saveReportData(String reportDataStr) {
		ReportListDbOperate db=new ReportListDbOperate(this, portalName);
		try {
			// Parsing comes before cleanReportItems, so malformed JSON throws before the cached
			// rows are deleted.
			JSONArray jsonArray = new JSONArray(reportDataStr);
			db.cleanReportItems();
			db.createTabel();
			// A missing key throws mid-loop, which leaves the earlier items saved and in the list.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				ReportItem item = new ReportItem();
				item.setReportImage(jsonObject.getString("img"));
				item.setReportName(jsonObject.getString("caption"));
				item.setReportId(jsonObject.getString("rptid"));
				db.saveReportItem(item);
				reportList.add(item);
			}
		}catch (Exception e) { 
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		}finally{
			db.close();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Runs on every key press, not only back.
		LogsUtil.addLogItemToTable(LogsUtil.ESENBI_REPORTLIST_IO);
		return super.onKeyDown(keyCode, event);
	}

	public static List<ReportItem> getReportList() {
		return reportList;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		try {	
			// Applies only after a report was opened from a grid that was already built.
			if (isNeedReload&&reportAdapter!=null) {
				// The 300 ms delay is posted on the main looper before the adapter is refreshed.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						reportAdapter.notifyDataSetChanged();
					}
				}, 300);
				// Turns the flag from true to false, so each return triggers one refresh.
				isNeedReload = !isNeedReload;
			}
		}catch (Exception e) {
			e.printStackTrace();
			LogsUtil.addExceptionLog(e.getMessage(),LogsUtil.getStackTrace(e));
		}
		super.onResume();
	}

}
