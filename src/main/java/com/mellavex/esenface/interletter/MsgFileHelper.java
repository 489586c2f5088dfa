/*
 * Downloads a chat attachment and saves it in a per-sender folder on storage. downloadFile starts
 * a thread that calls doDownloadFile. That method GETs the attachment with the session cookie,
 * buffers the whole body in memory and passes it to getFile. getFile builds the path
 * base/sender/fileName, refuses any path that resolves outside the base folder, writes the bytes
 * and broadcasts a list update. A non-empty returned path marks the attachment as downloaded in
 * the database and sets Constants.hasDownload. setImgHtml separately builds an img tag that points
 * at a server image URL.
 */
package com.mellavex.esenface.interletter;

import android.content.Context;
import android.content.Intent;

import com.mellavex.esenface.interletter.dao.InterMessageDao;
import com.mellavex.esenface.interletter.dto.ChatInfo;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.FileUtil;
import com.mellavex.esenface.util.util.Util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MsgFileHelper {
	/**
	 * 0 selects the GET_ONE_MSG_RECEIVER broadcast; any other value selects GET_SOME_MSG_RECEIVER.
	 */
	private int flag;
	private Context context;
	/**
	 * 图片
	 */
	public static final String PIC = "图片";

	/**
	 * 信息文件地址
	 */
	public static final String msgFilePath = "msgfiles";
	/**
	 * 信息图片地址
	 */
	public static final String msgImgPath = "msgimgs";
	/**
	 * 空的
	 */
	public static final String EMPTY = "empty";

	public MsgFileHelper(Context context, int flag) {
		this.context = context;
		this.flag = flag;
	}

	/**
	 * 下载附件
	 * 
	 * @param chatinfo
	 */
	public void downloadFile(final ChatInfo chatinfo, final String fileqz) {
		// Each call starts its own thread; errors are only logged, and the caller gets no result
		// back.
		new Thread(new Runnable() {
			public void run() {
				try {
					doDownloadFile(chatinfo, fileqz);
				} catch (Exception e) {
					e.printStackTrace();
					// 记录异常日志
					LogUtil.addExceptionLog(e.getMessage(),
							Util.getStackTrace(e));
				}
			}
		}).start();

	}

	/**
	 * 下载附件
	 * 
	 * @param chatinfo
	 * @throws Exception
	 */
	protected void doDownloadFile(final ChatInfo chatinfo, final String fileqz)
			throws Exception {

		String result = null;
		String urlString = Constants.serverUrl + "esmain/mobileplatform.do"
				+ "?act=downloadattach&attachmentId=" + chatinfo.getId();
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Limits connection setup to 5000 ms.
		conn.setConnectTimeout(5 * 1000);

		conn.setRequestMethod("GET");
		// 通过添加sessionid维持会话状态
		conn.setRequestProperty("Cookie", "JSESSIONID=" + Constants.sessionId);

		// Any status other than 200 leaves result null, so the attachment is not marked as
		// downloaded.
		if (conn.getResponseCode() == 200) {
			InputStream inSt = conn.getInputStream();
			ByteArrayOutputStream byteout = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			// The whole body is held in memory before writing; for example, a 3 MB attachment
			// needs the buffer plus the copy made by toByteArray.
			while ((len = inSt.read(buffer)) != -1) {
				byteout.write(buffer, 0, len);
			}
			byte[] idata = byteout.toByteArray();
			// 获取文件
			result = getFile(idata, chatinfo.getContent(),
					chatinfo.getSenderId());
		}
		// result is also null when getFile rejected the path or failed to write or close.
		if (!Util.isNullOrEmpty(result)) {
			InterMessageDao msgdao = new InterMessageDao();
			msgdao.updateAttachIsDownloadById(chatinfo.getId());
			// 有下载操作
			Constants.hasDownload = true;

		}
	}

	/**
	 * 读取二进制数据转换成文件
	 * 
	 * @param bfile
	 *            字节文件
	 * @param fileName
	 *            文件名称
	 * @param thisId
	 *            发送者ID，作为子目录名
	 */
	public String getFile(byte[] bfile, String fileName, String thisId) {
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		String thisUserId;
		// An empty sender id falls back to msgimgs, giving base/msgimgs/fileName.
		if (Util.isNullOrEmpty(thisId)) {
			thisUserId = MsgFileHelper.msgImgPath;
		} else {
			thisUserId = thisId;
		}
		File file = null;
		FileUtil fu = new FileUtil();
		// 信息图片根目录
		String basePath = new StringBuilder(String.valueOf(fu.getSDPATH())).append(
				MsgFileHelper.msgImgPath).toString();
		// 文件目录地址
		String filePath = new StringBuilder(basePath).append(File.separator).append(
				thisUserId).toString();// sd卡路径+目录+子目录
		// Example: with an SD path of "/sd/", sender "u1" and name "a.jpg", base is "/sd/msgimgs"
		// and the file is "/sd/msgimgs/u1/a.jpg".
		file = new File(new StringBuilder(filePath).append(File.separator)
				.append(fileName).toString());// 完整地址
		// A name or sender id containing ".." that resolves outside the base folder returns null
		// before any folder is created or any byte is written.
		if (!isInsideDir(new File(basePath), file)) {
			return null;
		}
		try {
			// 判断文件目录是否存在
			File dir = new File(filePath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// An existing file with the same name is overwritten.
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			bos.write(bfile);
		} catch (Exception e) {
			e.printStackTrace();
			// 记录异常日志
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
			return null;
		} finally {
			try {
				// Closing bos flushes the buffered bytes; a close failure returns null, so the
				// attachment is not marked as downloaded.
				bos.close();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
				// 记录异常日志
				LogUtil.addExceptionLog(e.getMessage(),
						Util.getStackTrace(e));
				return null;
			}
		}
		// 发送广播更新消息列表
		sendBroadcastToUpdateListView();
		return file.getPath();
	}

	/**
	 * 判断文件是否位于指定目录之下
	 * 
	 * @param baseDir
	 *            目录
	 * @param file
	 *            文件
	 * @return 位于目录之下时返回true
	 */
	private static boolean isInsideDir(File baseDir, File file) {
		try {
			// The trailing separator stops a sibling folder from matching: without it, base
			// "/sd/msgimgs" would accept "/sd/msgimgs2/a". Canonical paths resolve ".." and
			// symbolic links first.
			String base = baseDir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// If the canonical path cannot be worked out, the file is treated as outside the
			// folder.
			return false;
		}
	}

	/**
	 * （更新消息列表）.
	 * <p>
	 * 发送广播，通知下载消息的广播接收器更新消息列表
	 */
	private void sendBroadcastToUpdateListView() {
		Intent intent;
		if (flag == 0) {
			intent = new Intent("android.intent.action.GET_ONE_MSG_RECEIVER");
		} else {
			intent = new Intent("android.intent.action.GET_SOME_MSG_RECEIVER");
		}
		context.sendBroadcast(intent);
	}

	/**
	 * 组合图片的html标签
	 * 
	 * @param attachmentId
	 * @param contentType
	 * @param filename
	 * @param width
	 * @param height
	 * @return
	 */
	public static String setImgHtml(String attachmentId, String contentType,
			String filename, String width, String height) {
		// In HTML attribute text, the query-string ampersands are written as &amp;.
		String html = "<img src=\"message.do?cmd=getImage&amp;pictureId="
				+ attachmentId + "&amp;contentType=" + contentType
				+ "&amp;filename=" + filename + "\"   alt=\"\" width=\"" + width
				+ "\" height=\"" + height + "\" />";

		// Example: ("7", "image/png", "a.png", "80", "60") gives an img tag whose src is
		// message.do?cmd=getImage with pictureId 7, contentType image/png and filename a.png, with
		// width 80 and height 60; the values are inserted as given.
		return html;
	}
}
