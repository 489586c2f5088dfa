/*
 * Keeps process-wide state that every screen reads and writes directly as public statics,
 * alongside fixed keys, limits and display texts. Only the two progress maps are
 * ConcurrentHashMap, so only they may be updated from several threads without outside locking. The
 * login fields describe one server and user at a time and are overwritten together when the user
 * or server changes.
 */
package com.mellavex.esenface.util.constants;

import android.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 全局变量和常量
 */
public class Constants {

	// ---------------- 当前登录的服务器和用户 ----------------
	/** 服务器地址，以"/"结尾；退出登录时清空 */
	public static String serverUrl = "";
	/** md5(serverUrl + userId) */
	public static String serverId = "";
	/** ta_server 中默认服务器的行 id */
	public static String id = "";
	public static String serverName = "";
	public static String serverVersion = "";
	public static String userId = "";
	public static String userName = "";
	/** 加密后的密码 */
	public static String userPw = "";
	/** 登录页输入的密码（登录成功后清空） */
	public static String inputPw = "";
	/** JSESSIONID */
	public static String sessionId = "";
	/** 下次登录时设为默认的服务器的 serverId */
	public static String idOfWillBeDefaultServer = "";

	// ---------------- 状态 ----------------
	/** 服务器是否可以连接 */
	public static boolean isNetConnect = false;
	/**
	 * Plain non-volatile flag, like the other booleans here: a write on one thread is seen on
	 * another only after some other synchronisation between the two.
	 */
	public static boolean isLogin = false;
	/** 是否已进入过主界面 */
	public static boolean isGoneToMain = false;
	/** 是否从“忘记手势密码”进入登录 */
	public static boolean isFromForgetPwd = false;
	/** 是否显示论坛 */
	public static boolean ifhasBBS = true;
	/**
	 * Message-arrival flags, kept apart so one new message and several new messages can be told
	 * apart.
	 */
	public static boolean hasReceivedMsg = false;
	public static boolean hasNewMsgOne = false;
	public static boolean hasNewMsgSome = false;
	public static boolean hasDownload = false;
	public static boolean isCheckAppUpdate = false;
	public static boolean isDownAppConnect = false;
	public static boolean isInstallingApp = false;
	public static boolean isDownloadingApp = false;
	/** 第一次进入主界面时安装子应用 */
	public static boolean isFirstInMain = true;
	/** 上一次按返回键的时间 */
	public static long firstTime = 0;
	/** 主界面当前的页签 0..3 */
	public static int INDEX_OF_FRAGMENT = 0;
	/** 应用根目录 */
	public static String ROOT_PATH = "";

	/** 集成应用：name, packagename, activityname, apkname, apkversion */
	public static Map<String, String> appMap = new HashMap<String, String>();
	/** 应用下载进度，key 为 aid */
	public static Map<String, Integer> progressMap = new ConcurrentHashMap<String, Integer>();
	/** 消息附件下载进度，key 为附件 id */
	public static Map<String, Integer> msgProgressMap = new ConcurrentHashMap<String, Integer>();

	// ---------------- 通讯录 ----------------
	/** "index" 通讯录，"search" 搜索，"interletter" 选择联系人 */
	public static String contactflag = "index";
	/** 通讯录下级页面的栈 */
	public static List<Fragment> paths = new ArrayList<Fragment>();
	/**
	 * Type keys that tell person, organisation and message entries apart; callers compare against
	 * these exact strings.
	 */
	public static final String CONTACT_PERSON = "person";
	public static final String CONTACT_ORG = "org";
	public static final String CONTACT_MSG = "msg";
	/** 顺序同 ContactDao.getPersonInfo：用户ID、电话、邮箱 */
	public static final String[] CONTACT_INFOTITLE = { "用户ID", "电话", "邮箱" };

	// ---------------- 服务器 ----------------
	/** ta_server.islogin：默认服务器 */
	public static final String isDefaltServer = "1";
	/** ta_server.islogin：非默认服务器 */
	public static final String notDefaltServer = "0";
	/** LoginUtil.loginToMain：使用默认服务器 */
	public static final int IS_DEFAULT_SERVER_fLAG = 0;
	/** LoginUtil.loginToMain：使用待设为默认的服务器 */
	public static final int IS_WILL_BE_DEFAULT_SERVER_fLAG = 1;
	/** 请求超时（毫秒） */
	public static final int LOGIN_TIME_OUT = 20000;

	// ---------------- 手势密码 ----------------
	public static final String PLACE_GestruePwd = "GestruePwd";
	/** 等待时间（秒） */
	public static final String Name_GestruePwd_Waittime = "Waittime";
	/** 错误次数 */
	public static final String Name_GestruePwd_ErrorCount = "ErrorCount";

	// ---------------- 个人设置 ----------------
	public static final int READ = 0;
	/**
	 * Page modes: READ shows data and EDIT allows changing it; the two values must stay distinct.
	 */
	public static final int EDIT = 1;
	/**
	 * Index-aligned with Personalsetting_Tips: entry i of each array describes the same row, so
	 * both arrays must keep seven items and change together.
	 */
	public static final String[] Personalsetting_Txts = { "服务器管理", "个人信息", "手势密码", "意见反馈", "关于我们", "检查更新", "退出当前帐号" };
	/** [0]、[2]、[5] 由个人设置页面填写 */
	public static final String[] Personalsetting_Tips = { "", "查看个人信息", "", "提出您的意见和建议", "了解数智精灵", "" };

	// ---------------- 输入限制 ----------------
	public static final int MAX_REPLYCOUNT = 500;
	/**
	 * Maximum input lengths in characters; for example, a title may hold up to 50.
	 */
	public static final int MAX_TITLECOUNT = 50;
	public static final int MAX_TOPICCOUNT = 2000;
	public static final int MAX_REGISTER_DESC_COUNT = 100;

	// ---------------- 文字 ----------------
	public static final String CONNECT_NET = "网络未连接，请检查网络设置";
	/**
	 * Texts shown when the network or the server cannot be reached, followed by the labels of the
	 * two actions offered in that case.
	 */
	public static final String MSG_NO_NETWORK = "无法连接服务器，请开启网络";
	public static final String MSG_NO_SERVER_CONNECT = "无法连接服务器，请检查是否在同一网络";
	public static final String SET_LOGIN = "重新登录";
	public static final String SET_NETWORK = "设置网络";
	/** 公告内容前的样式：图片不超出屏幕宽度 */
	public static final String IMG_CSS = "<style type=\"text/css\">img{max-width:100%;height:auto;}</style>";
}
