package com.mellavex.esenface.bulletin.util;

import android.database.SQLException;
import android.os.Handler;

import com.mellavex.esenface.bulletin.bean.Attachment;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.FileUtil;
import com.mellavex.esenface.util.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class BulletinDetailHelper {
	private Handler handler;
	/**
	 * The Handler's what codes; the image task sends the HTML under the bundle key
	 * "contentWithImg".
	 */
	public static final int REFRESH_CONTENT = 0x11111;// 替换html干净的节点
	public static final int ATTACH_DOWMLOAD_FINISH = 0x22222;// 附件下载完

	// 内容 用来替换img节点为本地路径
	private String contentWithImg;

	// 附件下载
	private List<Object> attachList;
	/**
	 * Position in attachList of the Attachment that the download task fetches. It is set only by
	 * the list constructor.
	 */
	private int fileIndex;

	public BulletinDetailHelper(String contentimg, Handler handler) {
		this.contentWithImg = contentimg;
		this.handler = handler;

	}

	public BulletinDetailHelper(List<Object> attachlist, int index,
			Handler handler) {
		this.attachList = attachlist;
		this.fileIndex = index;
		this.handler = handler;
	}

	/**
	 * 用来进入线程查询替换本地img节点
	 * 
	 * @return
	 */
	public Runnable getImgRunnable() {
		Runnable getImg = new Runnable() {

			@Override
			public void run() throws SQLException {
				List<String> imgList = new ArrayList<String>();
				// bulletin.do?act=viewbulletin&id=...&pictureId=...

				imgList = Util.getImgStr(contentWithImg);
				FileUtil fileUtil = new FileUtil();
				if (imgList.size() == 0) {
					Util.sendMsg2Handler("contentWithImg", contentWithImg,
							REFRESH_CONTENT, handler);
					return;
				}

				int size = imgList.size();
				for (int i = 0; i < size; i++) {
					String idstr = imgList.get(i);
					// An absolute http source stops the loop right away and posts contentWithImg
					// as rewritten so far, so images after it are left as they were.
					if (!Util.isNullOrEmpty(idstr) && idstr.contains("http")) {
						Util.sendMsg2Handler("contentWithImg", contentWithImg,
								REFRESH_CONTENT, handler);
						return;
					}
					// For example, bulletin.do?act=viewbulletin&id=12&pictureId=a.png splits on
					// "=" into four parts. Part 2, "12&pictureId", is cut at the "&" to give id
					// 12, and the last part, a.png, becomes the file name. With two parts or
					// fewer, the source counts as invalid and its src is emptied below.
					String[] s = idstr.split("=");
					if (s.length > 2) {
						String id = s[2];
						id = id.substring(0, id.indexOf("&"));
						String fileName = s[s.length - 1];

						try {
							checkFileName(fileName);
							String filepath = new StringBuilder(String.valueOf(fileUtil
									.getSDPATH())).append("bulletinimgs")
									.append(File.separator).append(fileName)
									.toString();
							File f = new File(filepath);
							// A file already in bulletinimgs is reused without downloading;
							// otherwise getAttachment downloads it and returns the path to use.
							if (!f.exists()) {
								filepath = getAttachment(id, fileName, "img");
							}
							// 替换
							contentWithImg = contentWithImg.replaceAll(
									"src\\s*=\\s*['\"]bulletin.do(.*?)pictureId=" + fileName
									+ "(.*?)['\"]", "src=\" " + "file://"
									+ filepath + "\"");
						} catch (Exception e) {
							e.printStackTrace();
							// 写异常日志
							LogUtil.addExceptionLog(e.getMessage(), Util
									.getStackTrace(e));
						}
					} else {
						// 无效的img 把内容替换为空
						contentWithImg = contentWithImg.replaceAll(
								"src\\s*=\\s*['\"]?" + Pattern.quote(idstr) + "['\"]", "src=\"\"");
					}
				}
				Util.sendMsg2Handler("contentWithImg", contentWithImg,
						REFRESH_CONTENT, handler);
			}
		};
		return getImg;
	}

	private static void checkFileName(String fileName) {
		// Rejects null and the names "." and "..", plus any name that File.getName would shorten,
		// meaning one that has a directory part. Only a bare file name is accepted.
		if (fileName == null || !fileName.equals(new File(fileName).getName())
				|| ".".equals(fileName) || "..".equals(fileName)) {
			throw new IllegalArgumentException("invalid file name: " + fileName);
		}
	}

	private String getAttachment(String id, String fileName, String flag)
			throws Exception {
		checkFileName(fileName);
		String aurl = new StringBuilder(String.valueOf(Constants.serverUrl)).append(
				"esmain/mobileplatform.do").append(
				"?act=downloadattach&attachmentId=").append(id).toString();

		return FileUtil.getAttachment(aurl, id, fileName, flag, "bulletinimgs",
				"bulletinfiles");
	}

	/**
	 * 用来进入线程查询查询附件URL并 下载放入SD
	 * 
	 * @return
	 */
	public Runnable getDownloadAttachRunnable() {

		Runnable runnable = new Runnable() {
			@Override
			public void run() throws SQLException {
				Attachment attach = (Attachment) attachList.get(fileIndex);
				try {
					getAttachment(attach.getAttachmentId(), attach
							.getFileName(), "file");
					Util.dismissProgressDialog();
				} catch (Exception e) {

					e.printStackTrace();
					// 写异常日志
					LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
				}
				// Sent on failure as well, so the Handler always gets the finish message. On
				// failure the progress dialog is not dismissed.
				handler.sendEmptyMessage(ATTACH_DOWMLOAD_FINISH);
			}
		};
		return runnable;
	}
}
