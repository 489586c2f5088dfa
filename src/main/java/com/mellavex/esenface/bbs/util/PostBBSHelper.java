package com.mellavex.esenface.bbs.util;

import android.os.Handler;

import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.bean.ImageItem;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.FileUtil;
import com.mellavex.esenface.util.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PostBBSHelper {

	public static final int SUCCESS_POST = 279620;
	public static final int FAIL_POST = 349525;
	public static final int SUCCESS_UPLOAD_IMG = 559240;

	public static final int IMAGE_OPEN = 1;
	public static final int CAMERA_OPEN = 2;

	private Handler handler;
	private String groupid;
	private String content;

	private List<String> imgList;
	private List<String> selectedImgList;
	private List<Object> imageItemList;
	// 上传文件之后返回的字符串拼接组合的attachmentid;
	private static String attachmentids;
	// 上传文件返回的字符串拼接组合的filePath;
	private static String attachmentpaths;
	// 上传文件的文件名称拼接组合;
	private static String attachmentnames;
	// 上传文件返回的字符串拼接组合的uType;
	private static String utypes;

	/**
	 * The attachment strings are static, so this instance posts whatever the last upload task
	 * stored, even one run on another instance; the post clears them.
	 */
	public PostBBSHelper(Handler handler, String groupid, String content) {
		super();
		this.handler = handler;
		this.groupid = groupid;
		this.content = content;
	}

	public PostBBSHelper(List<String> imgcontent, List<String> imgindex,
			List<Object> imageItem, Handler handler) {
		super();
		this.imgList = imgcontent;
		this.selectedImgList = imgindex;
		this.imageItemList = imageItem;
		this.handler = handler;
	}

	/**
	 * 发帖子方法（成功时将返回的帖子id发送给handler，失败时发送FAIL_POST）
	 */
	public Runnable getPostBBSRunnable(final String title) {
		Runnable postBBSRunnable = new Runnable() {
			@Override
			public void run() {
				String url = Constants.serverUrl + "esmain/mobileplatform.do";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("act", "publishbbs"));
				params.add(new BasicNameValuePair("groupid", groupid));
				params.add(new BasicNameValuePair("name", title));
				params.add(new BasicNameValuePair("content", content));
				// 附件id attachmentids=111.11=image/jpeg;222.22=image/jpeg;
				params.add(new BasicNameValuePair("attachmentids",
						attachmentids));
				// 附件名以及位置
				params.add(new BasicNameValuePair("attachmentnames",
						attachmentnames));
				params.add(new BasicNameValuePair("attachmentpaths",
						attachmentpaths));
				// 附件标示符
				params.add(new BasicNameValuePair("utypes", utypes));
				String flag = Util.getStringFromURL(url, params);
				// The attachments go with this post only, so a later post does not send them again.
				attachmentids = attachmentpaths = attachmentnames = utypes = "";
				// No answer (null) or "2" is a failure. Any other reply is passed on as the new
				// topic id under the key "tid".
				if (flag == null || "2".equals(flag)) {
					handler.sendEmptyMessage(FAIL_POST);
				} else {
					Util.sendMsg2Handler("tid", flag, SUCCESS_POST, handler);
				}
			}
		};
		return postBBSRunnable;
	}

	public Runnable getUploadImgRunnable() {
		Runnable uploadImgRunnable = new Runnable() {
			@Override
			public void run() {
				// Resetting the list and the static strings first makes each run reflect only the
				// current selection and drops earlier uploads.
				imgList.clear();
				attachmentids = "";
				attachmentpaths = "";
				attachmentnames = "";
				utypes = "";
				// Each selected entry is an index into imageItemList kept as a string, so a
				// non-numeric entry makes parseInt throw.
				for (int i = 0; i < selectedImgList.size(); i++) {
					// 找到第i个被选中的图片的索引
					int index = Integer.parseInt(selectedImgList.get(i));
					// 获取这个图片的路径
					String filepath = ((ImageItem) imageItemList.get(index))
							.getImagePath();
					// 根据路径创建文件
					File file = new File(filepath);
					// 获取文件名
					String filename = file.getName();
					String result = FileUtil.uploadFile(filename, filepath);

					// A failed upload or an unparsable reply stops the run and sends FAIL_POST
					// instead of SUCCESS_UPLOAD_IMG.
					if (result != null) {
						try {
							// 通过Json解析分别获取上传结果
							JSONObject obj;
							obj = new JSONObject(result);
							String attachmentId = obj.optString("attachmentId");
							String filePath = obj.optString("filePath");
							String uType = obj.optString("uType");
							String contentType = obj.optString("contentType");
							String width = Integer
									.toString(((ImageItem) imageItemList
											.get(index)).getWidth());
							String height = Integer
									.toString(((ImageItem) imageItemList
											.get(index)).getHeight());
							// Ampersands are written as &amp; because the URL sits inside an HTML
							// attribute. Width and height come from the local image item.
							String imghtml = "<img src=\"bbs.do?action=showpic&amp;attachmentId="
									+ attachmentId
									+ "&amp;contentType="
									+ contentType
									+ "&amp;filepath="
									+ filePath
									+ "&amp;picFlag=picFlag\"   alt=\"\" width=\""
									+ width + "\" height=\"" + height
									+ "\" /></br>";
							imgList.add(imghtml);
							// 拼接组合返回的Json参数字符串
							attachmentids = attachmentId + "=image/jpeg;"
									+ attachmentids;
							attachmentpaths = attachmentId + "=" + filePath
									+ ";" + attachmentpaths;
							attachmentnames = attachmentId + "=" + filename
									+ ";" + attachmentnames;
							utypes = attachmentId + "=" + uType + ";" + utypes;
						} catch (JSONException e) {
							e.printStackTrace();
							LogUtil.addExceptionLog(e.getMessage(),
									Util.getStackTrace(e));
							handler.sendEmptyMessage(FAIL_POST);
							return;
						}
					} else {
						handler.sendEmptyMessage(FAIL_POST);
						return;
					}
				}
				handler.sendEmptyMessage(SUCCESS_UPLOAD_IMG);
			}
		};
		return uploadImgRunnable;
	}

}
