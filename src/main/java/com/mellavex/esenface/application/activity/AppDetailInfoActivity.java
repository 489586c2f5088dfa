/*
 * Detail screen for one application passed in the intent extras. It shows the app's icon and info
 * and starts a worker that reports screenshots through a handler. The install button opens the app
 * if it is installed, otherwise it queues a download through the download service. Two receivers
 * update the progress bar and mark the app installed. The button and bar state come from the
 * shared progress map, so reopening the screen during a download shows the current progress.
 */
package com.mellavex.esenface.application.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellavex.esenface.BaseActivity;
import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.application.bean.AppEntity;
import com.mellavex.esenface.application.dao.AppDao;
import com.mellavex.esenface.application.util.AppConst;
import com.mellavex.esenface.application.util.AppDetailHelper;
import com.mellavex.esenface.application.util.AppListHelper;
import com.mellavex.esenface.application.util.AppUtil;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.main.fragment.ApplicationFragment;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.BitmapUtil;
import com.mellavex.esenface.util.util.FileUtil;
import com.mellavex.esenface.util.util.NoDoubleClickListener;
import com.mellavex.esenface.util.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AppDetailInfoActivity extends BaseActivity {
	private Context context;
	private AppEntity appObj;
	private TextView progressTv;
	private ProgressBar pbar;
	private Button installBtn;
	private ViewGroup picsViewGroup;
	private LinearLayout.LayoutParams picsLayout;
	/**
	 * Registered in onCreate and unregistered in onDestroy; both must stay paired or
	 * unregisterReceiver will throw.
	 */
	private DownloadProgressReceiver progressReceiver;
	private InstallDetailReceiver installReceiver;
	/**
	 * Download broadcasts are matched against this name to ignore progress for other apps.
	 */
	private String appFileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.addLogItemToMap(LogUtil.ES_APPLICATION_DETAIL, "进入应用详情");
		// Must be called before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题栏
		super.onCreate(savedInstanceState);
		// Registering here lets EsenApplication.exit() finish this screen.
		EsenApplication.getInstance().addActivity(this);
		// 设置窗口布局
		setContentView(R.layout.appdetailinfo);
		context = this;
		// 初始化UI
		initUI();
		AppListHelper helper = new AppListHelper();
		progressReceiver = new DownloadProgressReceiver();
		helper.registerBroadcast(this, progressReceiver, "android.intent.action.DOWNLOAD_RECEIVER");
		installReceiver = new InstallDetailReceiver();
		helper.registerBroadcast(this, installReceiver, "app_detail_inatall_finash.inf");
	}

	private void initUI() {
		ImageView icon = (ImageView) this.findViewById(R.id.app_icon);
		TextView name = (TextView) this.findViewById(R.id.app_name);
		TextView version = (TextView) this.findViewById(R.id.app_version);
		TextView size = (TextView) this.findViewById(R.id.app_size);
		TextView intro = (TextView) this.findViewById(R.id.app_intro);
		installBtn = (Button) this.findViewById(R.id.btn_install);
		// 添加图片到ViewGroup中
		picsViewGroup = (ViewGroup) this.findViewById(R.id.image_group);
		picsLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		picsLayout.setMargins(20, 0, 0, 0);// 设置图片的左边距离
		// 下载进度条
		pbar = (ProgressBar) findViewById(R.id.progress_horizontal);
		// 更新进度条的样式为确定进度模式
		pbar.setIndeterminate(false);

		// 进度百分比的进度TextView
		progressTv = (TextView) findViewById(R.id.install_progress);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Both the "app_iconpath" and "appobj" extras are required; without extras, getExtras() is
		// null and this line throws.
		String appIconPath = bundle.getString("app_iconpath");
		appObj = (AppEntity) bundle.getSerializable("appobj");// 获取传递过来的JavaBean对象
		String appName = appObj.getName();
		// 应用的文件名字
		appFileName = AppListHelper.getAppFileName(appObj);
		// -1 means not downloading, -2 means queued, and any other value is a percentage. For
		// example, 35 hides the button, sets the bar to 35 and shows "35%".
		int mprogress = AppDetailHelper.isDownloadingApk(appObj.getAid());
		if (mprogress == -1) {
			installBtn.setEnabled(true);// 安装按钮可点击
			installBtn.setVisibility(View.VISIBLE);
			installBtn.setText("安装");
			pbar.setVisibility(View.GONE);
		} else if (mprogress == -2) {
			installBtn.setEnabled(false);
			installBtn.setVisibility(View.VISIBLE);
			installBtn.setText("等待下载");
			pbar.setVisibility(View.GONE);
		} else {
			installBtn.setEnabled(false);// 安装按钮无法点击
			installBtn.setVisibility(View.GONE);
			pbar.setVisibility(View.VISIBLE);
			pbar.setProgress(mprogress);
			progressTv.setText(mprogress + "%");
		}
		ApplicationFragment.setIcon(icon, appIconPath);
		name.setText(appName);
		version.setText("版本: v" + appObj.getVersion());
		intro.setText(appObj.getDes());
		size.setText("大小:" + appObj.getFileSize() + "M");
		// The helper posts results back to the handler below as messages 4 (picture names) and 2
		// (one downloaded picture).
		AppDetailHelper helper = new AppDetailHelper(context, handler, appObj);
		// 耗时操作通过Rnnable开启线程的方式新开启线程来进行
		new Thread(helper.getAppDetailRunnable("phone")).start();
		// 为按钮设置点击事件
		installBtn.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				try {
					clickBtnInstall();
				} catch (IOException e) {
					e.printStackTrace();
					LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
				}
			}
		});
	}

	/**
	 * A value of -2 shows the waiting text and blocks clicks. Any other value re-enables clicking
	 * only while the button is visible, so a hidden button stays hidden.
	 */
	private void setInstallBtnIsVisibleByProgress(int mprogress) {
		if (mprogress == -2) {
			// 等待下载
			installBtn.setText("等待下载");
			installBtn.setClickable(false);
		} else {
			if (installBtn.getVisibility() == View.VISIBLE) {
				installBtn.setClickable(true);
			}
		}
	}

	private void setAppIcon(String app_iconpath, ImageView app_icon) {
		// 设置应用图标
		try {
			// decodeFile returns null for a missing or unreadable file, which falls back to the
			// default icon just as an exception does.
			Bitmap icon = BitmapFactory.decodeFile(app_iconpath);
			if (icon == null) {
				app_icon.setImageResource(R.drawable.icon_bi);
			} else {
				app_icon.setImageBitmap(icon);
			}
		} catch (Exception e) {
			app_icon.setImageResource(R.drawable.icon_bi);
		}
	}

	/**
	 * If the package is installed, it is opened. Otherwise the button is disabled to block repeat
	 * taps and a download is requested. An existing file is first checked by deleteBrokenFile, and
	 * then the download path is taken in both branches.
	 */
	protected void clickBtnInstall() throws IOException {
		// 安装
		File apkfile = new File(AppConst.APP_PATH, appFileName);
		if (AppUtil.isAvilible(this, appObj.getPackageName())) {
			AppUtil.openApp(appObj.getPackageName(), appObj.getActicityName(), this);
		} else {
			installBtn.setEnabled(false);
			if (!apkfile.exists()) {
				// 不存在，下载
				// 判断是否需要下载
				isDownloadApkByNetConnet();
			} else {
				// 存在
				// 检查该类型文件是否破损
				FileUtil.deleteBrokenFile(apkfile);
				// 判断是否需要下载
				isDownloadApkByNetConnet();
			}
		}
	}

	/**
	 * Message 4 must arrive before any matching message 2, since setPicForImageView finds its
	 * ImageView by the tag that addImageViewForPic sets.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				setPicForImageView(msg);
				break;
			case 4:
				addImageViewForPic(msg);
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	protected void isDownloadApkByNetConnet() {
		if (Constants.isNetConnect) {
			// 有网络连接,开始下载
			installBtn.setText("等待下载");
			// Storing -2 marks the app as queued, which is the value read back by isDownloadingApk
			// when the screen is reopened.
			Constants.progressMap.put(appObj.getAid(), -2);
			AppListHelper helper = new AppListHelper(this);
			helper.bindDownloadAppService(appObj, "install", appFileName, "phone");
			// The log key includes the app id, so each app gets its own download log entry.
			LogUtil.addLogItemToMap(LogUtil.ES_APPLICATION_DOWN + appObj.getAid(), "下载应用", "",
					"下载" + appObj.getName() + "应用", true);
		} else {
			// 无网络连接，显示错误信息
			Util.showToast(context, Constants.CONNECT_NET);
		}
	}

	protected Bitmap setBitmapSizeAndShape(Bitmap bmp) {
		// *************设置Bitmap 的宽高和形状***************//
		bmp = BitmapUtil.zoomBitmap(bmp, 400, 600);
		bmp = BitmapUtil.getRoundedCornerBitmap(bmp, 10.0F);
		// *****************************************//
		return bmp;
	}

	protected void addImageViewForPic(Message msg) {
		String pics = msg.getData().getString("picName");
		// The names are separated by semicolons. For example, "a.png;b.png" creates two views
		// tagged "a.png" and "b.png". An empty string still yields one view with an empty tag.
		String[] picNames = pics.split(";");
		Resources r = this.getResources();
		InputStream is = null;
		try {
			is = r.openRawResource(R.drawable.placeholder);
			// A single placeholder bitmap is decoded once and shared by every view created in the
			// loop.
			BitmapDrawable bmpDraw = new BitmapDrawable(is);
			Bitmap bmp = bmpDraw.getBitmap();
			if (bmp != null) {
				bmp = setBitmapSizeAndShape(bmp);
			}
			for (int i = 0; i < picNames.length; i++) {
				ImageView imageView = new ImageView(context);
				imageView.setTag(picNames[i]);
				imageView.setImageBitmap(bmp);// 设置占位图片
				imageView.setLayoutParams(picsLayout);
				picsViewGroup.addView(imageView);
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
			}
		}
	}

	protected void setPicForImageView(Message msg) {
		Bundle data = msg.getData();
		String fileRealPath = data.getString("returnData");// 获取下载文件的路径
		String fileName = data.getString("fileName");
		// The tag equals the file name given to addImageViewForPic, which links the download to
		// its placeholder.
		ImageView imageView = (ImageView) picsViewGroup.findViewWithTag(fileName);
		Bitmap bmp = null;
		try {
			bmp = BitmapFactory.decodeFile(fileRealPath);
			// A failed decode leaves bmp null, which clears the placeholder instead of keeping it.
			if (bmp != null) {
				bmp = setBitmapSizeAndShape(bmp);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}
		imageView.setImageBitmap(bmp);// 设置下载的图片
		imageView.setLayoutParams(picsLayout);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void backHandler(View view) {
		this.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Checking that repeatCount is 0 means holding the key does not trigger repeated backs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the detail-log entry opened in onCreate with addLogItemToMap.
		LogUtil.addLogItemToTable(LogUtil.ES_APPLICATION_DETAIL);
		unregisterReceiver(progressReceiver);
		unregisterReceiver(installReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void prePage() {
		this.onBackPressed();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
        // Feeding the detector before child views get the event lets a swipe over scrolling
        // content still trigger prePage.
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);

	}

	/**
	 * Only broadcasts whose "appFileName" matches this screen's file are handled. A missing
	 * "isFinish" extra counts as finished. While the download is running, "isConnect" false shows
	 * the button and hides the bar.
	 */
	public class DownloadProgressReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			String appfullname = bundle.getString("appFileName");// 下载过程中的文件名字
			if (appFileName.equals(appfullname)) {
				if (!bundle.getBoolean("isFinish", true)) {
					if (bundle.getBoolean("isConnect")) {// 当网络未断开连接的时候，改变进度的值
						int progress = bundle.getInt("progress");
						installBtn.setVisibility(View.GONE);
						pbar.setVisibility(View.VISIBLE);
						pbar.setProgress(progress);
						progressTv.setText(progress + "%");
					} else {
						// 表示网络断开,网络断开意味着没有进度
						installBtn.setVisibility(View.VISIBLE);
						progressTv.setText("");
						pbar.setVisibility(View.GONE);
					}
				} else {
					pbar.setVisibility(View.GONE);
					progressTv.setText("");
					installBtn.setVisibility(View.VISIBLE);
					// A finished download moves the button to the installing state, and the bar
					// and percentage are cleared.
					installBtn.setText("安装中...");
				}
			}
		}
	}

	/**
	 * On the install-finished action, the stored status is set to "1" and the progress entry is
	 * removed. The button becomes "open", so the next tap takes the installed-app branch of
	 * clickBtnInstall.
	 */
	public class InstallDetailReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getAction();
			if ("app_detail_inatall_finash.inf".equals(type)) {
				// 更新应用状态为已安装
				AppDao adao = new AppDao();
				adao.updateStatusByAid(appObj.getAid(), "1");
				// 进度条
				Constants.progressMap.remove(appObj.getAid());
				Activity activity = (Activity) context;
				Button btn = (Button) activity.findViewById(R.id.btn_install);
				btn.setText("打开");
				btn.setEnabled(true);
			}
		}
	}
}
