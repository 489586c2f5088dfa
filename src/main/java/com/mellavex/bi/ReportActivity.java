/*
 * Shows one report from a portal's offline report list at a time in a pager, with a single
 * XWalkView hosted only in the page at the current index and loading handed to ReportPage. A
 * report switch (swipe, previous/next button or stop-load message) does not reuse this activity:
 * loadNextPage moves currentIndex one step, starts a sibling activity through one of three
 * rotating actions with the same session extras, and finishes this one. Session values pass
 * between them through AppConst statics. Leaving with back may first save a low-quality screenshot
 * of the report. A sketch overlay lets the user annotate a capture and share it as a JPEG.
 */
package com.mellavex.bi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebStorage;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellavex.esenface.R;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.main.service.NetworkStateService;
import com.mellavex.file.FileUtil;
import com.mellavex.imageutil.BitmapUtilities;
import com.mellavex.log.LogsUtil;
import com.mellavex.report.RptPageTransformer;
import com.mellavex.reportlist.ReportItem;
import com.mellavex.reportlist.ReportListDbOperate;
import com.mellavex.reportlist.SketchView;
import com.mellavex.util.AppConst;
import com.mellavex.util.StrFunc;
import com.mellavex.util.Util;
import com.esenutil.EsenViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkView;

public class ReportActivity extends Activity implements View.OnClickListener {
	
  /**
   * Set when the pager is first shown; screenShot4RptPic measures elapsed milliseconds from here
   * against screenShotLoadingTime.
   */
  private Date beiginDate;
  private int screenShotLoadingTime = 3000;

	/**
	 * Page layouts get this base plus their position as id, so position 2 gets 1102; the stop-load
	 * handler finds the current page by this id.
	 */
	private static int VIEW_PAGER_BASE_ID_FROM = 1100;
	/**
	 * Relative folder "serverId/md5(portalName)/" under which screenshots are named.
	 */
	private String rptDirPath;
  private EsenViewPager viewpager;
  private ReportPage rptPage;
  private int currentIndex;
  private int rptsCount;
  private ViewPagerAdapter adapter;
  private XWalkView webView;
  private SketchView sketchView;
  private String portalName;
  private static String ALL_LOADED = "已经是最后一页";
  private static String FIRST = "已经是第一页";
  private PopupMenu popup = null;
  /**
   * Static, so one list serves every ReportActivity instance in the process; loadLocalRptList
   * fills it from the database.
   */
  private static List<ReportItem> reportList = new ArrayList<>();
  /**
   * True while a report switch is under way: it blocks the previous/next buttons and keeps onStop
   * from logging a session end. It starts true, so the buttons stay inert until setNotChangeingRpt
   * is called.
   */
  private boolean isChangeingRpt = true;
  private ReportActivityBroadcast broadcastReceiver;
  /**
   * Lets doOnExistActity run its exit path once, however often back is pressed.
   */
  private boolean bScreenShoting = false;
  /**
   * Message code for the handler below; arg1 carries the target pager position.
   */
  private final int REPORT_STOP_LOAD = 1;
  private ReportItem rptItem;
  /**
   * Session start time, passed on through extras so chained activities keep it; onResume replaces
   * it after a return from the background.
   */
  private long currentTime;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_rpt);
    sketchView=new SketchView(this);
    RelativeLayout layout = (RelativeLayout) findViewById(R.id.rpt_relative_layout);
    layout.addView(sketchView);
    sketchView.setVisibility(View.GONE);
    
    // 获取启动参数
    Bundle b = getIntent().getExtras();
    portalName = b.getString("portal_name");
    currentIndex = b.getInt("portal_index", 0);
    // Extras come from the first launcher or from a previous instance's loadNextPage, and are
    // copied into AppConst statics for other classes to read.
    AppConst.jsessionId = b.getString("JSESSIONID");
    AppConst.serverId = b.getString("serverId");
    AppConst.serverUrl = b.getString("serverUrl");
    AppConst.userName = b.getString("userName");
    AppConst.userPw = b.getString("userPw");
    AppConst.uuid= b.getString("uuid");
    // 当前系统时间
    currentTime=b.getLong("currentTime");
    String startTime = StrFunc.formatDateTime(currentTime);
    LogUtil.addLogItemToMapWithTime(LogUtil.ES_START_FINISH, "开启移动平台", startTime, currentTime, AppConst.userName, AppConst.serverUrl);
    // 设置当前的网络状态
    boolean isOnline = getIntent().getBooleanExtra("isonline", false);
    NetworkStateService.setIsOnline(isOnline);
    // 获取本地数据
    loadLocalRptList();
    // With no reports the activity finishes before the pager, menu or receiver are set up.
    if (reportList.isEmpty()) {
      finish();
      return;
    }
    rptsCount = reportList.size();
    // portal_index must lie inside the list, or get throws.
    rptItem = reportList.get(currentIndex);
    // 页面
    viewpager = (EsenViewPager) findViewById(R.id.viewpager);
    initViews();
    // Attached after initViews, so jumping to the start index is not treated as a page switch.
    viewpager.setOnPageChangeListener(new OnPagerChangeListener());
    viewpager.setPageTransformer(true, new RptPageTransformer());
    // Paging stays off until the report signals it has loaded through setNotChangeingRpt.
    viewpager.setScanScroll(false);
    // 设置titleBar
    initPopupMenu();
    initActivity();
  }

  private void initActivity() {
    // Example: serverId "s1" gives "s1/" + md5 of the portal name + "/".
    rptDirPath = AppConst.serverId + File.separator + Util.getMD5Str(portalName) + File.separator;
    setupBtns();
    //初始化广播接收器
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("esenmsg.inf");
    broadcastReceiver = new ReportActivityBroadcast();
    registerReceiver(broadcastReceiver, intentFilter);
  }
  
  private void loadLocalRptList() {
	  // Queries into reportList in place; the database is closed even if the query throws.
	  ReportListDbOperate db = new ReportListDbOperate(this,portalName);
    try {
      db.queryReportList(reportList);
    } finally {
      db.close();
    }
    if (0 == reportList.size()) {
      Util.showToast(this, "未能找到对应的报表列表离线数据！");
    }
  }

  private void initViews() {
    adapter = new ViewPagerAdapter();
    viewpager.setAdapter(adapter);
    // Instantiating the page at currentIndex attaches the web view and calls loadRptData.
    viewpager.setCurrentItem(currentIndex,false);
    beiginDate = new Date();
    setRptTitle();
  }

  private void loadRptData() {
    LogsUtil.addLogItemToTable(LogsUtil.ESENBI_REPORT_IO);
	  LogsUtil.addLogItemToMap(LogsUtil.ESENBI_REPORT_IO, "进入报表", this.rptItem.getReportId(), this.rptItem.getReportName(), true);
    // The first load creates a ReportPage bound to the shared web view; later loads reuse it with
    // the new item.
    if (rptPage == null) {
    	rptPage = new ReportPage(this, rptItem, portalName,webView);
    } else {
      rptPage.setRptdataAndLoadPage(rptItem);
    }
  }

  /**
   * imgId is the newly selected position; currentIndex moves one step toward it. Example: at 3,
   * position 2 gives 2 and position 4 gives 4.
   */
  private void loadNextPage(int imgId) {
  // 更新rptIndex index 起始索引；
  if (currentIndex > imgId) {
   currentIndex--;
  } else {
   currentIndex++;
  }
  rptItem = reportList.get(currentIndex);
  setRptTitle();
		
  Intent intent = new Intent();
  intent.setPackage(getPackageName());

  // 在三个报表子页面之间轮换启动
  String curProcess = getIntent().getAction();
  if ("com.mellavex.bi.subactivity1".equalsIgnoreCase(curProcess)) {
   intent.setAction("com.mellavex.bi.subactivity2");
 } else if ("com.mellavex.bi.subactivity2".equalsIgnoreCase(curProcess)) {
   intent.setAction("com.mellavex.bi.subactivity3");
 } else {
   intent.setAction("com.mellavex.bi.subactivity1");
	}

 // The same extras onCreate reads, with the updated portal_index, so the new instance opens on the
 // neighbouring report.
 Bundle b = new Bundle();
 b.putString("JSESSIONID", AppConst.jsessionId);
 b.putString("serverId", AppConst.serverId);
 b.putString("serverUrl", AppConst.serverUrl);
 b.putString("userName", AppConst.userName);
 b.putString("userPw", AppConst.userPw);
 b.putString("uuid", AppConst.uuid);
 b.putBoolean("isonline", NetworkStateService.getIsOnline());
 b.putString("portal_name", portalName);
 b.putInt("portal_index", currentIndex);
 b.putLong("currentTime", currentTime);
 intent.putExtras(b);
   startActivity(intent);
   overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
   finish();
  }
  
  /**
   * Called once the current report is ready; re-enables the buttons and swiping.
   */
  public void setNotChangeingRpt(){
  	isChangeingRpt = false;
  	viewpager.setScanScroll(true);
  }

  /**
   * Created with the activity on the main thread, so messages run there.
   */
  Handler handler = new Handler() {
  	@Override
  	public void handleMessage(Message msg) {
  		super.handleMessage(msg);

  		switch (msg.what) {
  		case REPORT_STOP_LOAD: {
  			try {
  				viewpager.setScanScroll(false);
  				// 删除报表
  				RelativeLayout view = (RelativeLayout) viewpager.findViewById(currentIndex + VIEW_PAGER_BASE_ID_FROM);
  				// When the current page is not found, teardown is skipped but the switch still
  				// happens.
  				if (view != null) {
  					webView.clearCache(false);
  					/*
  					 * 清除浏览历史
  					 */
  					XWalkNavigationHistory history = webView.getNavigationHistory();
  					if(history!=null){
  						history.clear();
  					}
  					webView.stopLoading();
  					webView.destroyDrawingCache();
  									
  					webView.clearAnimation();
  					rptPage.onDestroy(); 
  					// Dropped so that any later loadRptData builds a fresh ReportPage.
  					rptPage=null;
  					// 删除缓存
  					WebStorage.getInstance().deleteAllData();           	
  					view.removeView(webView);
  					System.gc();
  				} 
  				loadNextPage(msg.arg1);
  				viewpager.setScanScroll(true);
  			} catch (Exception e) {
  				LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
  				e.printStackTrace();
  			}
  		}
  		}
  	}
  };

  private void setRptTitle() {
    if (rptItem != null) {
      TextView txView = (TextView) findViewById(R.id.rpt_title_text);
      txView.setText(rptItem.getReportName());
    }
  }

  @Override
  protected void onDestroy() {
  	super.onDestroy();
  	// Stops timers and loading and clears history before destroying the shared web view.
  	if (webView != null) {

  		webView.destroyDrawingCache();
  		/*
  		 * 暂停定时器
  		 */
  		webView.pauseTimers();
  		/*
  		 * 暂停加载
  		 */
  		webView.stopLoading();
  		/*
  		 * 释放动画
  		 */
  		webView.clearAnimation();
  		/*
  		 * 清除浏览历史
  		 */
  		XWalkNavigationHistory history = webView.getNavigationHistory();
  		if(history!=null){
  			history.clear();
  		}
  		webView.onDestroy();
  	  webView=null;
  	}
  	if(viewpager!=null){
  		viewpager.clearAnimation();
  	}
  	sketchView.onSelfDestroy();
  	if (rptPage != null) {
  		rptPage.onDestroy();
  		rptPage=null;
  	}
  	// Ends the process once cleanup is done.
  	System.exit(0);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  /**
   * Only onPageSelected acts: it marks a switch as running and hands the selected position to
   * loadNextPage.
   */
  class OnPagerChangeListener implements ViewPager.OnPageChangeListener {

    public void onPageScrollStateChanged(int arg0) {
    }

    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    public void onPageSelected(int arg0) {
      int imgId = arg0;
      isChangeingRpt = true;
      loadNextPage(imgId);
    }

  }

  /**
   * Each page is a fresh layout; only the page at currentIndex receives the single shared web
   * view, so neighbouring pages stay empty.
   */
  class ViewPagerAdapter extends PagerAdapter {

    public int getCount() {
      return rptsCount;
    }

    public boolean isViewFromObject(View arg0, Object arg1) {
      // instantiateItem returns the view itself, so identity is the match.
      return arg0 == arg1;
    }

	public Object instantiateItem(ViewGroup container, final int position) {
  		RelativeLayout result = (RelativeLayout) LayoutInflater.from(ReportActivity.this).inflate(R.layout.page, null);
      result.setId(VIEW_PAGER_BASE_ID_FROM + position);
      try{
      	// The web view is created once and gets a JavaScript bridge under the name "JsInterface"
      	// for page scripts.
      	if(webView == null){
      		webView=new XWalkView(ReportActivity.this, ReportActivity.this);
      		webView.addJavascriptInterface(new JavascriptInterface4Bi(ReportActivity.this), "JsInterface");
      	}
      	container.addView(result);
      	if (position == currentIndex) {
      		result.addView(webView);                
      		loadRptData();
      	}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
      return result;

    }

    @SuppressWarnings("deprecation")
    @Override
    public void destroyItem(ViewGroup container, final int position, Object object) {
      RelativeLayout view = (RelativeLayout) object;
      // Removing all children also detaches the web view if this page held it.
      view.removeAllViews();
      container.removeView(view);
      System.gc();
    }
  }

@Override
  public boolean onKeyDown(int keycode, KeyEvent e) {
    switch (keycode) {
      case KeyEvent.KEYCODE_BACK:
        doOnExistActity();
        // Consumed, so the default back handling never runs here; doOnExistActity decides whether
        // to capture first.
        return true;
    }
    return super.onKeyDown(keycode, e);
  }

  private void doOnExistActity() {
    LogsUtil.addLogItemToTable(LogsUtil.ESENBI_REPORT_IO);
    if (bScreenShoting) {
      return;
    }
    bScreenShoting = true;
    // Offline leaves at once. Online, a scheduled capture leaves later from screenshotAndShare;
    // when none is needed it leaves now.
    if (!NetworkStateService.getIsOnline()) {
      doExitToPrePage();
    } else {
      try {
        boolean needScreenShot = screenShot4RptPic(rptItem.getReportId());
        if (!needScreenShot) {
          doExitToPrePage();
        }
      } catch (Exception e) {
        LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
        // Any failure while deciding still leaves the page.
        onBackPressed();
      }
    }
  }

  private void doExitToPrePage() {
    onBackPressed();
  }

  /**
   * The cast only checks the view's type; both kinds get this activity as click listener.
   */
  private void bindImgBtn(int id, boolean bImgBtn) {
    View btn;
    if (bImgBtn) {
      btn = (ImageButton) findViewById(id);
    } else {
      btn = (Button) findViewById(id);
    }
    btn.setOnClickListener(this);
	}

  private void setupBtns() {
    bindImgBtn(R.id.btn_rpt_back, true);
    bindImgBtn(R.id.btn_rpt_more, true);
    bindImgBtn(R.id.btn_rpt_pre, true);
    bindImgBtn(R.id.btn_rpt_suf, true);

    bindImgBtn(R.id.rpt_sketch_cancel, false);
    bindImgBtn(R.id.rpt_sketch_share, false);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
 			case R.id.btn_rpt_back:
 				doOnExistActity();
 				break;
 			case R.id.btn_rpt_pre:
 				calcPreRpt();
 				break;
 			case R.id.btn_rpt_suf:
 				calcSufRpt();
 				break;
 			case R.id.btn_rpt_more: {
 				showPopup(v);
 				break;
 			}

 			case R.id.rpt_sketch_cancel: {
 				hideSketchTitle();
 				break;
 			}
 			case R.id.rpt_sketch_share: {
 				screenshotAndShare(true, null,false);
 				break;
 			}
 			default:
 				break;
 		}
  }

  /**
   * setCurrentItem fires onPageSelected, which performs the switch. Example: with 5 reports at
   * index 4 nothing happens.
   */
  void calcSufRpt() {
    if (!isChangeingRpt && currentIndex < rptsCount - 1) {
      isChangeingRpt = true;
      viewpager.setCurrentItem(currentIndex + 1, false);
    }
  }

  void calcPreRpt() {
    if (!isChangeingRpt && currentIndex > 0) {
      isChangeingRpt = true;
      viewpager.setCurrentItem(currentIndex - 1, false);
    }
  }

  /**
   * Calls for a report other than the one shown are ignored; ids compare case-insensitively.
   */
  public void setPopupMenuParam(boolean hasParam, String reportId) {
    if (rptItem != null && reportId.equalsIgnoreCase(rptItem.getReportId())) {
      setPopupMenuParam(hasParam);
    }
  }

  public void setPopupMenuParam() {
    boolean hasParam = false;
    if (rptPage != null) {
      hasParam = rptPage.getHasPopupMenuParam();
    }
    setPopupMenuParam(hasParam);
  }

  public void setPopupMenuParam(boolean hasParam) {
    // The menu item at index 2 is shown or hidden to match hasParam.
    MenuItem mit = popup.getMenu().getItem(2);
    if (hasParam) {
      mit.setVisible(true);
    } else {
      mit.setVisible(false);
    }
  }
  
  public void setScreenshotTime(int time,String reportId) {
  	// Applies only to the current report; screenShot4RptPic may still replace it with ReportPage's
  	// value.
  	if(reportId.equalsIgnoreCase(rptItem.getReportId())){
  		screenShotLoadingTime = time;
  	}
  }

  private void initPopupMenu() {
    ImageButton v = (ImageButton) findViewById(R.id.btn_rpt_more);
    popup = new PopupMenu(this, v);
    MenuInflater inflater = popup.getMenuInflater();
    inflater.inflate(R.menu.main, popup.getMenu());
    // Sketch opens the annotation bar, share captures the screen after a delay, and param asks the
    // web page to run setParamPanelVisible().
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_sketch:
        	showSketchTitle();
        	break;
        case R.id.action_share:
        	doDirectScreenShot(true, null,false);
        	break;
        
        case R.id.action_param:
        webView.evaluateJavascript("setParamPanelVisible()", null);
        	break;
        default:
          break;
        }
        return false;
      }

    });
  }

  public void showPopup(View v) {
    popup.show();
  }

  private boolean screenShot4RptPic(String reportId) {
    return screenShot4RptPic(reportId, false);
  }

  /**
   * Returns true only when a capture was scheduled, which then also performs the exit unless
   * isInPage is set.
   */
  private boolean screenShot4RptPic(String reportId, boolean isInPage) {
    if (beiginDate == null) {
      return false;
    }
    long size = new Date().getTime() - beiginDate.getTime();
    if (rptPage != null) {
      screenShotLoadingTime = rptPage.getScreenshotTime();
    }
    //控制在一定时间范围内不生成截图
    if (size < screenShotLoadingTime) {
      return false;
    }
    FileUtil fu = new FileUtil();
    String picName = reportId;
    String path = rptDirPath + Util.getMD5Str(picName) + ".jpg";
    // An existing picture for this report means no new auto capture.
    if (fu.isFileExist(path)) {
      return false;
    }
    doDirectScreenShot(false, reportId, isInPage);
    return true;
  }

  private void doDirectScreenShot(final boolean needShare, final String id, final boolean isInPage) {
    // The overlay is shown now, and the capture runs 300 ms later on the main thread.
    sketchView.setVisibility(View.VISIBLE);
    final Handler handler = new Handler();
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        screenshotAndShare(needShare, id, isInPage);
      }
    };
    long delay = 300;
    handler.postDelayed(runnable, delay);
  }

  /*
   * 进入笔画批注界面
   */
  private void showSketchTitle() {
    LogsUtil.addLogItemToMap(LogsUtil.ESENBI_REPORT_ORDER, "圈阅报表", rptItem.getReportId(), rptItem.getReportImage(), true);
    sketchView.setVisibility(View.VISIBLE);
    RelativeLayout rl = (RelativeLayout) findViewById(R.id.rpt_sketch_bar_layout);
    rl.setVisibility(View.VISIBLE);
    AnimationSet animation = new AnimationSet(true);
    // Slides the bar from one own height above its place down to it over 600 ms; fill-after keeps
    // it there.
    TranslateAnimation transAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1,
        Animation.RELATIVE_TO_SELF, 0);
    transAni.setDuration(600);
    animation.addAnimation(transAni);
    rl.startAnimation(animation);
    animation.setFillAfter(true);
    Util.showToast(this, "批注");
  }

  // 退出笔画批注模式
  @SuppressLint("NewApi")
  private void hideSketchTitle() {
    // 取消批注界面
    sketchView.clearCanvas();
    sketchView.setBackground(null);
    sketchView.setVisibility(View.GONE);
    RelativeLayout rl = (RelativeLayout) findViewById(R.id.rpt_sketch_bar_layout);
    rl.clearAnimation();
    rl.setVisibility(View.GONE);

    LogsUtil.addLogItemToTable(LogsUtil.ESENBI_REPORT_ORDER);
  }

  /**
   * The web content is read from the web view's TextureView and set as the overlay's background,
   * so drawing the root layout into a canvas gives the report under any strokes. Share and
   * stroke-only captures get a timestamped tmp name; auto captures use md5 of the report id. The
   * overlay is always reset at the end, even after an out-of-memory error.
   */
  private void screenshotAndShare(boolean needShare, String id, boolean isInPage) {
    try {
      Bitmap bitmap = null;
      BitmapDrawable bd = new BitmapDrawable(getBitmap(true));
      sketchView.setBackground(bd);
      RelativeLayout ly = (RelativeLayout) findViewById(R.id.rpt_relative_layout);
      String picPath = "";
      if (needShare) {
        // bi内部图片分享,生成分享截图
        picPath = FileUtil.getSdPath() + rptDirPath + "tmp" + Util.getCurrentTimeStr() + ".jpg";
      } else {
        // 自动截图,生成报表页截图
        if(id==null){
        	// 生成批注笔画图片
          picPath = FileUtil.getSdPath() + rptDirPath + "tmp" + Util.getCurrentTimeStr() + ".jpg";
        }else{
          picPath = FileUtil.getSdPath() + rptDirPath + Util.getMD5Str(id) + "." + "jpg";
        }
      }
      try {
        // RGB_565 takes 2 bytes per pixel, so 1080x1920 needs about 4 MB.
        bitmap = Bitmap.createBitmap(ly.getWidth(), ly.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        ly.draw(canvas);
        int quality = 60;
        // 生成报表图片 质量比较低
        if(!needShare && id!=null){
        	// Auto report captures are saved at quality 6, shares at 60.
        	quality = 6;
        }
        saveFile(bitmap, picPath, quality);
      } finally {
        // Both bitmaps are recycled once the file is written, whether or not saving worked.
        BitmapUtilities.rceycleBitmapDrawable(bd);
        BitmapUtilities.rceycleBitmap(bitmap);
      }
      if (needShare) {
        LogsUtil.addLogItemToMap(LogsUtil.ESENBI_REPORT_SHARE,"分享报表", rptItem.getReportId(), rptItem.getReportImage(), true);
        // 分享图片
        shareMsg("分享", "分享！", "这是图片", picPath);
        LogsUtil.addLogItemToTable(LogsUtil.ESENBI_REPORT_SHARE);
        Util.showToast(this, "分享");
      } else {
        // Auto captures end by leaving the page unless taken in place.
        if(!isInPage){
        	onBackPressed();
        }
      }
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
      LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
    } finally {
      hideSketchTitle();
    }
  }

  /**
   * An empty path sends plain text; an existing file is attached as image/jpeg through a file Uri;
   * a path to no file sets no type.
   */
  public void shareMsg(String activityTitle, String msgTitle, String msgText, String imgPath) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    if (imgPath == null || imgPath.equals("")) {
      intent.setType("text/plain"); // 纯文本
    } else {
      File f = new File(imgPath);
      if (f != null && f.exists() && f.isFile()) {
        intent.setType("image/jpeg");
        Uri u = Uri.fromFile(f);
        intent.putExtra(Intent.EXTRA_STREAM, u);
      }
    }
    intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
    // The new-task flag lets the chooser start from any context.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.startActivity(Intent.createChooser(intent, activityTitle));
  }

  /**
   * Writes the bitmap as JPEG at the given quality; a null name or bitmap returns silently, and
   * write errors are logged.
   */
  public void saveFile(Bitmap bm, String fileName, int quality) {
    if (StrFunc.isNull(fileName) || bm == null) {
      return;
    }
    FileOutputStream fileOutputStream = null;
    try {
      try {
        fileOutputStream = new FileOutputStream(fileName);
        if (null != fileOutputStream) {
          bm.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
          fileOutputStream.flush();
        }
      } finally {
        fileOutputStream.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
      LogsUtil.addExceptionLog(e.getMessage(),LogsUtil.getStackTrace(e));
    }
  }

  /**
   * With true, the frame comes from the XWalk TextureView and a failure is logged and gives null;
   * otherwise the decor view's drawing cache is copied.
   */
  private Bitmap getBitmap(boolean isCrosswalk) {
    Bitmap bitmap = null;
    if (isCrosswalk) {
      try {
        TextureView textureView = findXWalkTextureView(webView);
        bitmap = textureView.getBitmap();

      } catch (Exception e) {
        LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
      }
    } else {
      View view = getWindow().getDecorView().getRootView();
      view.setDrawingCacheEnabled(true);
      bitmap = Bitmap.createBitmap(view.getDrawingCache());
      view.setDrawingCacheEnabled(false);
    }

    return bitmap;
  }

  /**
   * Depth-first search returning the first TextureView whose parent's class name contains "XWalk",
   * or null when none is found.
   */
  private TextureView findXWalkTextureView(ViewGroup group) {
    int childCount = group.getChildCount();
    for (int i = 0; i < childCount; i++) {
      View child = group.getChildAt(i);
      if (child instanceof TextureView) {
        TextureView textureView = (TextureView) child;
        boolean isRightKindOfParent = child.getParent().getClass().toString().contains("XWalk");
        if (isRightKindOfParent) {
          return textureView;
        }
      } else if (child instanceof ViewGroup) {
        TextureView textureView = findXWalkTextureView((ViewGroup) child);
        if (textureView != null) {
          return textureView;
        }
      }
    }
    return null;
  }

  public ReportPage getRptPage() {
    return rptPage;
  }
  /**
   * False after onStop found the app in the background with no switch running; onResume then logs
   * a new session start.
   */
  private boolean isActive = true;

  @Override
  protected void onStop() {
   super.onStop();
   // 判断APP是否在后台运行
   if (Util.isRunningBackground(this)) {
    // 程序在后台
	   if(!isChangeingRpt){
		   isActive=false;
	     LogUtil.addLogItemToTable(LogUtil.ES_START_FINISH);
	   }
   }
  }

  @Override
  protected void onResume() {
   super.onResume();
   // 判断APP是否在前台运行
   if (!isActive) {
    // 程序在前台运行  
    isActive = true;
    currentTime = System.currentTimeMillis();
    String startTime = StrFunc.formatDateTime(currentTime);
    LogUtil.addLogItemToMapWithTime(LogUtil.ES_START_FINISH, "开启移动平台", startTime, currentTime, AppConst.userName, AppConst.serverUrl);
   }
  }
	
}
