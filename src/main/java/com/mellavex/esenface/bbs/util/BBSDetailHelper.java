/*
 * Fetches a forum topic's detail and its replies from the server's mobileplatform.do endpoint,
 * stores them through TopicDao and BBSDao, and reports progress to an Android Handler with the
 * integer codes declared below. getReplyRunnable stores the replies and then starts the
 * getImgRunnable pass. That pass reads the replies back from the database, downloads each bbs.do
 * image into the bbsimgs folder when it is not there yet, and rewrites img sources in the replies
 * and topic to local paths. For posting, getUploadPicRunnable uploads the chosen pictures, and
 * handleResult builds img tags and fills the static attachment strings. getPostReplyRunnable then
 * sends and clears those strings, so an upload pass must finish before the post. Each runnable
 * relies on fields set by a matching constructor.
 */
package com.mellavex.esenface.bbs.util;

import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mellavex.esenface.bbs.bean.AttachmentFile;
import com.mellavex.esenface.bbs.bean.BBSTopic;
import com.mellavex.esenface.bbs.bean.Reply;
import com.mellavex.esenface.bbs.dao.BBSDao;
import com.mellavex.esenface.bbs.dao.TopicDao;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.bean.ImageItem;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.BitmapUtil;
import com.mellavex.esenface.util.util.FileUtil;
import com.mellavex.esenface.util.util.Util;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BBSDetailHelper功能：帖子详情相关的业务方法<br/>
 */
public class BBSDetailHelper {

	/**
	 * Topic id used as bbsid in requests and database lookups; set only by the four-argument
	 * constructor taking replies.
	 */
	private String topicId;
	/**
	 * Receiver of every status message; all constructors but the no-argument one set it, and each
	 * runnable sends to it.
	 */
	private Handler handler;
	/**
	 * Attachment that getDownLoadAttachRunnable fetches; its id and file name feed getAttachment.
	 */
	private AttachmentFile attach;
	
	/**
	 * Codes 0 to 10 go in Message.what for the handler; REFRESH_LISTVIEW carries a Bundle with the
	 * reply list and topic content.
	 */
	public static final int REFRESH_LISTVIEW = 0;
	public static final int FINISH_DOWNLOAD = 1;
	public static final int SUCCESS_REPLY = 2;
	public static final int FAIL_REPLY = 3;
	public static final int BLANK_ERROR = 4;
	public static final int FINISH_UPLOAD_IMG = 5;
	public static final int UPDATE_REPLY_COUNT=6;
	public static final int GET_DETAIL_FINISH=7;
	public static final int GET_NO_TOPIC_DETAIL_DATA = 8;
	public static final int HAS_ATTACHMENT = 9;
	public static final int REFRESH_LISTVIEW_ACTIVITY = 10;
	
	/**
	 * Topic body HTML; the image pass rewrites its img sources in place, and each refresh message
	 * sends the current value.
	 */
	private String topicContent;
	/**
	 * Receives one img tag per uploaded picture from handleResult; the upload pass clears it
	 * first.
	 */
	private List<String> imgList;
	/**
	 * Each entry is a decimal index into imageItemList, parsed with Integer.parseInt during
	 * upload.
	 */
	private List<String> selectedImgList;
	/**
	 * Replaced by the database list at the start of the image pass; elements are swapped for
	 * rewritten copies as images resolve.
	 */
	private List<Reply> imgreplyList;
	/**
	 * Elements are cast to ImageItem for path, width and height, so every selected index must
	 * point at an ImageItem.
	 */
	private List<Object> imageItemList;
	/**
	 * These four strings are static, so all instances share them. The upload pass fills them, and
	 * the reply post sends them and clears them.
	 */
	private static String attachmentpaths;
	private static String attachmentnames;
	private static String attachmentids;
	private static String utypes;
	public static final int CAMERA_OPEN = 2;
	public static final int IMAGE_OPEN = 1;

	/**
	 * Enough for calls that only report to the handler, such as getTopicDetailFromServerWithThread
	 * or getPostReplyRunnable.
	 */
	public BBSDetailHelper(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Used for downloading a single attachment through getDownLoadAttachRunnable.
	 */
	public BBSDetailHelper(AttachmentFile attach, Handler handler) {
		this.attach = attach;
		this.handler = handler;
	}

	/**
	 * Used for the picture upload pass; all three lists must be non-null before
	 * getUploadPicRunnable runs.
	 */
	public BBSDetailHelper(List<String> imgList, List<String> selectedImgList,
			List<Object> imageItemList, Handler handler) {
		this.imgList = imgList;
		this.selectedImgList = selectedImgList;
		this.handler = handler;
		this.imageItemList = imageItemList;
	}

	/**
	 * Used for the reply and image passes; the given reply list is overwritten when the image pass
	 * reads the database.
	 */
	public BBSDetailHelper(String topicId, Handler handler,
			String bbscontent, List<Reply> imgreplyList) {
		this.topicId = topicId;
		this.handler = handler;
		this.topicContent = bbscontent;
		this.imgreplyList = imgreplyList;
	}
	
	/**
	 * Leaves every instance field unset; suited only to the static helpers.
	 */
	public BBSDetailHelper() {

	}
	
	/**
	 * getImgRunnable:得到帖子content下的img标签的子线程
	 * @return：Runnable类型
	 */
	public Runnable getImgRunnable() {
		// Pass j runs from 0 to itemsize inclusive: indexes below itemsize are replies and the
		// extra last pass handles the topic body. For example, with 3 replies, j = 0, 1, 2 rewrite
		// replies and j = 3 rewrites topicContent.
		Runnable getImgRunnable = new Runnable() {

			@Override
			public void run() throws SQLException {
				BBSDao bbsdao = new BBSDao();
				imgreplyList = bbsdao.getReplyListByBBSID(topicId);
				int itemsize = imgreplyList.size();
				// itemsize is taken once, so replacing elements with set() during the loop keeps
				// the count stable.
				for (int j = 0; j < itemsize + 1; j++) {
					//将回复reply中替换成资源地址
					Reply reply = new Reply();
					String content;
					if (j == itemsize) {
						content = topicContent;
					} else {
						reply = imgreplyList.get(j);
						content = reply.getReplycontent();
					}
					
					//从content中获得img的标签，将标签存入ArrayList中
					List<String> src = new ArrayList<String>();
					// Empty or null content yields an empty tag list, so the pass only sends a
					// refresh.
					if (!Util.isNullOrEmpty(content)) {
						src = Util.getImgStr(content);
					}
					//将获得的标签内容对应的图片保存到SD卡上
					FileUtil fu = new FileUtil();
					if (src.size() != 0) {
						int length = src.size();

						for (int i = 0; i < length; i++) {
							String url = src.get(i);
							// Only sources containing bbs.do are server attachments to download;
							// any other source is blanked below.
							if (url.contains("bbs.do")) {
								String[] s = url.split("=");
								String fileName = null;
								if (s.length != 1) {
									// In this split on "=", s[2] holds the attachment id up to the
									// next "&" and s[4] holds the file path. Example:
									// "bbs.do?action=showpic&amp;attachmentId=12&amp;contentType=x&amp;filepath=a\\b/c.png&amp;picFlag=picFlag"
									// gives url "12" and fileName "c.png". This is the layout
									// built in handleResult.
									url = s[2].substring(0, s[2].indexOf("&"));
									String[] sname = s[4].split("\\\\");
									fileName = sname[sname.length - 1];
									String[] filePath = fileName.split("/");
									fileName = filePath[filePath.length - 1];
									fileName = fileName.substring(0,
											fileName.indexOf("&"));
								}
								//如果有这个图片，就不再下载保存
								try {
									// Images already saved under the SD path in bbsimgs are
									// reused; only missing files trigger a download, whose
									// returned path replaces filePath.
									String filePath = fu.getSDPATH()
											+ "bbsimgs" + File.separator
											+ fileName;
									File file = new File(filePath);
									if (!file.exists()) {
										filePath = getAttachment(url, fileName,
												"img");
									}
									//将content中包含的后台地址替换成路径替换成本地保存路径
									if (j != itemsize) {
										// For a reply, each image's replacement accumulates in the
										// local content; the list element is updated only after
										// the last tag.
										content = getContentByBbsDo(content,
												url, filePath);
										// On the last tag a fresh Reply is built; only author
										// name, create time and attachment carry over besides the
										// rewritten content.
										if (i == length - 1) {
											Reply newreply = new Reply();
											newreply.setAuthorname(reply
													.getAuthorname());
											newreply.setCreatetime(reply
													.getCreatetime());
											newreply.setAttachment(reply
													.getAttachment());
											content = getContentByBbsDo(content,
													url, filePath);
											newreply.setReplycontent(content);
											// Swapping the element in the shared list means the
											// next refresh Bundle carries the rewritten reply.
											imgreplyList.set(j, newreply);
											sendRefreshMsg2Handler();
										}
									} else {
										// The topic body is rewritten directly on the field, and a
										// refresh follows each image so the view updates
										// progressively.
										topicContent = getContentByBbsDo(
												topicContent, url, filePath);
										sendRefreshMsg2Handler();
									}
								} catch (Exception e) {
									// A failing image, such as a download error or a rejected file
									// name, is logged and the loop moves to the next tag.
									e.printStackTrace();
									LogUtil.addExceptionLog(e.getMessage(),
											Util.getStackTrace(e));
								}
							} else {
								//如果不存在bbs.do,去掉标签的src值
								if (j == itemsize) {
									// Pattern.quote makes the address match literally; the lazy
									// (.*?) runs to the closing quote. The topic gets src="" here,
									// while a reply gets src=" " below.
									topicContent = topicContent.replaceAll(
											"src\\s*=\\s*['\"]" + Pattern.quote(url)
													+ "(.*?)['\"]", "src=\"\"");
									sendRefreshMsg2Handler();
								} else {
									content = content.replaceAll(
											"src\\s*=\\s*['\"]" + Pattern.quote(url)
													+ "(.*?)['\"]",
											"src=\" \"");
									// The blanked reply is copied into a new Reply the same way as
									// after a download and stored at index j.
									Reply newreply = new Reply();
									newreply.setAuthorname(reply
											.getAuthorname());
									newreply.setCreatetime(reply
											.getCreatetime());
									newreply.setAttachment(reply
											.getAttachment());
									newreply.setReplycontent(content);
									imgreplyList.set(j, newreply);
									sendRefreshMsg2Handler();
								}
							}
						}
					}
					// Sent after every item, even one with no images, so the view sees each
					// finished pass.
					sendRefreshMsg2Handler();
				}
			}
		};
		return getImgRunnable;
	}

	/**
	 * getAttachment:根据附件的ID获得附件，保存并返回附件路径
	 * @param id:附件ID
	 * @param fileName：附件名称
	 * @param flag：附件类型标识
	 * @return String（路径）
	 * @throws Exception 
	 */
	private String getAttachment(String id, String fileName, String flag) throws Exception {
		// Download address for one attachment by id; FileUtil.getAttachment saves it and returns
		// the local path, with flag "img" or "file" and folders bbsimgs and bbsfiles.
		String aurl = Constants.serverUrl
				+ "esmain/mobileplatform.do"
				+ "?act=downloadbbsattach&id=" + id;
		return FileUtil.getAttachment(aurl,
				id, toLocalFileName(fileName), flag, "bbsimgs","bbsfiles");
	}

	/**
	 * toLocalFileName:取附件名称中的文件名部分，使其保存在附件目录之内
	 * @param fileName：附件名称
	 * @return String（文件名）
	 */
	private static String toLocalFileName(String fileName) {
		// Null passes through unchanged for FileUtil to handle.
		if (fileName == null) {
			return null;
		}
		// Takes the part after the last slash of either kind; with none, sep is -1 and the whole
		// name stays. For example, "a\\b/c.png" gives "c.png".
		int sep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		String name = fileName.substring(sep + 1);
		// A bare "." or ".." would refer to a directory, so it is rejected; callers here catch and
		// log the exception.
		if (".".equals(name) || "..".equals(name)) {
			throw new IllegalArgumentException("Invalid attachment file name: " + fileName);
		}
		return name;
	}

	/**
	 * getContentByBbsDo:将一段文字中跟后台有关的资源地址替换成本地保存地址
	 * @param content： 目标字符串
	 * @param url：需要替换的地址
	 * @param filePath：存入的本地地址
	 * @return String（替换后的字符串）
	 */
	protected String getContentByBbsDo(String content, String url,
			String filePath) {
		//去掉src值，再加入本地路径,(.*?)匹配所有字符串
		String temp = content.replaceAll(
				"src\\s*=\\s*['\"]bbs.do(.*?)attachmentId=" + url
						+ "(.*?)['\"]", "src=\"" + filePath + "\"");
		// Every matching src in content becomes the local path. For example,
		// src="bbs.do?action=showpic&amp;attachmentId=12&amp;..." with url "12" and filePath
		// "/sd/bbsimgs/c.png" becomes src="/sd/bbsimgs/c.png".
		return temp;
	}

	/**
	 * getReplyRunnable：请求回复列表的子线程
	 * @return Runnable
	 */
	public Runnable getReplyRunnable() {
		// Network work, so it must run off the main thread; it fetches, stores, then hands over to
		// the image pass.
		Runnable getReplyRunnable = new Runnable() {

			@Override
			public void run() throws SQLException {
				//获取论坛的回复内容
				String url = Constants.serverUrl
						+ "esmain/mobileplatform.do";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("act", "getbbscontent"));
				params.add(new BasicNameValuePair("bbsid", topicId));
				String returnData = Util.getStringFromURL(url, params);
				// An empty or null response skips storing, but the image pass still starts and
				// works from what the database already has.
				if (!Util.isNullOrEmpty(returnData)) {
					insertReply(returnData);
				}
				// Started only after insertReply returns, because the image pass reads replies
				// from the database rather than from the response.
				new Thread(getImgRunnable()).start();
			}
		};
		return getReplyRunnable;
	}
	
	/**
	 * sendRefreshMsg2Handler:将List< Reply >、字符串发送的handler
	 */
	public void sendRefreshMsg2Handler() {
		// Sends the current reply list and topic content; imgreplyList must really be an ArrayList
		// for the cast to succeed.
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("imgreplyList",
				(ArrayList) imgreplyList);
		bundle.putString("bbscontent", topicContent);
		msg.setData(bundle);
		msg.what = BBSDetailHelper.REFRESH_LISTVIEW;
		handler.sendMessage(msg);
	}

	/**
	 * Parses the reply response: replyCount is required, and a missing key throws JSONException,
	 * which is logged and stops the method. The count is saved and sent before the list is parsed.
	 */
	public void insertReply(String returnData) {
		List<Reply> list = new ArrayList<Reply>();
		try {
			JSONObject jsonObject = new JSONObject(returnData);
			BBSDao bbsdao = new BBSDao();
			int replyCount = jsonObject.getInt("replyCount");
			TopicDao tdao = new TopicDao();
			tdao.updateReplyCountByTopicId(replyCount, topicId);
			Util.sendMsg2Handler("replyCount", replyCount+"", 
					BBSDetailHelper.UPDATE_REPLY_COUNT, handler);
			
			JSONArray jsonArray = jsonObject.getJSONArray("lists");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				Reply reply = new Reply();
				JSONObject replyObj = jsonArray.getJSONObject(i);
				// optString gives "" for missing fields, so a reply without a key is still stored.
				String rid = replyObj.optString("replyId");
				reply.setBbsid(topicId);
				reply.setAuthorid(replyObj.optString("authorId"));
				reply.setCreatetime(replyObj.optString("createTime"));
				reply.setReplyid(rid);
				reply.setAuthorname(replyObj.optString("authorName"));
				reply.setReplycontent(replyObj.optString("replyContent"));
				list.add(reply);
				//回复的附件List
				JSONArray attachArray = replyObj.optJSONArray("replyAttachment");
				// Attachments are written per reply inside the loop, while the replies themselves
				// go in one batch after it.
				insertReplyAttach(attachArray, rid,topicId);
			}
			if (list.size() > 0) {
				bbsdao.insertBBSReply(list);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(),
					Util.getStackTrace(e));
		}
	}

	/**
	 * Stores each attachment tied to both its reply id and topic id; a null or empty array writes
	 * nothing.
	 */
	private void insertReplyAttach(JSONArray attachArray, String rid,String bbsid)
			throws JSONException {
	
		if (null != attachArray && attachArray.length() > 0) {
			int attachLength = attachArray.length();
			List<AttachmentFile> list = new ArrayList<AttachmentFile>();
			for(int j=0;j<attachLength;j++){
				JSONObject attachObj = attachArray.getJSONObject(j);
				AttachmentFile attach = new AttachmentFile();
				attach.setReplyid(rid);
				attach.setBbsid(bbsid);
				attach.setAttachmentid(attachObj.optString("attachmentId"));
				attach.setFilename(attachObj.optString("fileName"));
				list.add(attach);
			}
			if(list.size()>0){
				BBSDao bbsdao = new BBSDao();
				bbsdao.insertReplyAttachment(list);
			}
		}
		
	}

	/**
	 * getDownLoadAttachRunnable：下载附件的子线程
	 * @return runnable
	 */
	public Runnable getDownLoadAttachRunnable() {
		// Downloads the attachment given to the constructor into local storage with flag "file".
		Runnable downLoadrunnable = new Runnable() {

			@Override
			public void run() throws SQLException {

				try {
					getAttachment(attach.getAttachmentid(), attach.getFilename(), "file");
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.addExceptionLog(e.getMessage(),
							Util.getStackTrace(e));
				}
				// Sent whether the download succeeded or failed; failures only reach the log.
				handler.sendEmptyMessage(BBSDetailHelper.FINISH_DOWNLOAD);
			}
		};
		return downLoadrunnable;
	}

	/**
	 * getPostReplyRunnable：回复帖子子线程
	 * @return runnable
	 */
	
	public Runnable getPostReplyRunnable(final String bbsid, final String replyContent) {
		Runnable postReplyRunnable = new Runnable() {

			@Override
			public void run() {
				// An empty reply is refused before any network call and reported as BLANK_ERROR.
				if (replyContent.isEmpty()) {
					handler.sendEmptyMessage(BBSDetailHelper.BLANK_ERROR);
				} else {

					String url = Constants.serverUrl
							+ "esmain/mobileplatform.do";
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("act", "replybbs"));
					params.add(new BasicNameValuePair("tid", bbsid));
					params.add(new BasicNameValuePair("content", replyContent));
					params.add(new BasicNameValuePair("attachmentpaths",
							attachmentpaths));
					params.add(new BasicNameValuePair("attachmentnames",
							attachmentnames));
					params.add(new BasicNameValuePair("attachmentids", attachmentids));
					params.add(new BasicNameValuePair("utypes", utypes));
					String flag = Util.getStringFromURL(url, params);
					// The attachments go with this reply only, whatever the answer, so a later
					// reply does not send them again. Only the exact response "1" counts as success.
					attachmentids = attachmentpaths = attachmentnames = utypes = "";
					if ("1".equals(flag)) {
						handler.sendEmptyMessage(BBSDetailHelper.SUCCESS_REPLY);
					} else {
						handler.sendEmptyMessage(BBSDetailHelper.FAIL_REPLY);
					}
				}
			}
		};

		return postReplyRunnable;
	}

	/**
	 * getUploadPicRunnable：回复时上传图片的子线程
	 * @return runnable
	 */
	
	public Runnable getUploadPicRunnable() {
		// Uploads the selected pictures one at a time and records each through handleResult.
		Runnable uploadPicRunnable = new Runnable() {
			@Override
			public void run() {

				// Clearing first means a new upload pass never mixes with tags or attachment
				// strings from an earlier pass.
				imgList.clear();
				attachmentids = "";
				attachmentpaths = "";
				attachmentnames = "";
				utypes = "";
				//遍历所有图片的URL地址
				for (int i = 0; i < selectedImgList.size(); i++) {
					int index = Integer.parseInt(selectedImgList
							.get(i));// 选中图片的序号
					String filepath = ((ImageItem) imageItemList.get(index))
							.getImagePath();
					File file = new File(filepath);
					String filename = file.getName();
					//通过文件路径和文件名称，获得URL远程地址的结果
					String result = FileUtil.uploadFile(filename, filepath);
					//处理返回结果
					if (!handleResult(result, index, filename)) {
						handler.sendEmptyMessage(BBSDetailHelper.FAIL_REPLY);
						return;
					}
				}
				// Also sent at once when nothing is selected, with all four strings left empty.
				handler.sendEmptyMessage(BBSDetailHelper.FINISH_UPLOAD_IMG);

			}
		};
		return uploadPicRunnable;
	}

	/**
	 * handleResult：处理返回结果
	 * @param result：返回的字符串
	 * @param index：图片在列表中的序号
	 * @param filename：文件名称
	 * @return false when the upload failed or its reply is not valid JSON
	 */
	protected boolean handleResult(String result, int index, String filename) {
		// A null upload result counts as failure; missing JSON keys read as "" through optString.
		if (result != null) {
			try {
				JSONObject obj = new JSONObject(result);
				//返回结果的ID，路径、类型、文本类型等
				String attachmentId = obj.optString("attachmentId");
				String filePath = obj.optString("filePath");
				String uType = obj.optString("uType");
				String contentType = obj.optString("contentType");

				String width = Integer.toString(
						((ImageItem) imageItemList.get(index)).getWidth());
				String height = Integer.toString(
						((ImageItem) imageItemList.get(index)).getHeight());
				//对应的回复内容的img标签内容
				String imghtml = "<img src=\"bbs.do?action=showpic&amp;attachmentId="
						+ attachmentId
						+ "&amp;contentType="
						+ contentType
						+ "&amp;filepath="
						+ filePath
						+ "&amp;picFlag=picFlag\"   alt=\"\" width=\""
						+ width + "\" height=\"" + height + "\" />";
				imgList.add(imghtml);
				// New entries are put in front, and each id entry carries the fixed type
				// image/jpeg rather than contentType. For example, uploads with ids 7 then 9 give
				// attachmentids "9=image/jpeg;7=image/jpeg;".
				attachmentids = attachmentId + "=image/jpeg;" + attachmentids;
				attachmentpaths = attachmentId + "=" + filePath + ";"
						+ attachmentpaths;
				attachmentnames = attachmentId + "=" + filename + ";"
						+ attachmentnames;
				utypes = attachmentId + "=" + uType + ";" + utypes;
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
				LogUtil.addExceptionLog(e.getMessage(),
						Util.getStackTrace(e));
			}
		}
		return false;
	}
	
	/**
	 * Resizes the image with BitmapUtil and stores it behind a SoftReference, so the garbage
	 * collector may clear it under memory pressure.
	 */
	public static void addBitmapToCache(String path,
		    Map<String, SoftReference<Bitmap>> imageCache) {
		//调整图片大小，以适应系统显示
    	Bitmap bitmap = BitmapUtil.resizeImg(path);
    	//create a soft reference to the image
    	SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
    	//add the soft reference to the cache
    	imageCache.put(path, softBitmap);
	}
	
	/**
	 * Returns the image at path, resized, as a BitmapDrawable; if the soft reference has been
	 * cleared, it loads the image once more.
	 */
	public static Drawable getBitmapByPath(String path) {
		Map <String,SoftReference<Bitmap>> imageCache = new HashMap<String,SoftReference<Bitmap>>();
    	SoftReference<Bitmap> softBitmap = imageCache.get(path);
    	if (softBitmap == null) {
    		addBitmapToCache(path,imageCache);
    		//fetch from the soft reference cache again
    		softBitmap = imageCache.get(path);
    	}
    	Bitmap bitmap = softBitmap.get();

    	// the soft reference may already have been cleared
    	if (bitmap == null) {
    		// reload the image into the cache
    		addBitmapToCache(path,imageCache);
    		// it should be cached now
    		SoftReference<Bitmap> softBitmap1 = imageCache.get(path);
    		bitmap = softBitmap1.get();
    	}
    	Drawable drawable = new BitmapDrawable(bitmap);
    	return drawable;
    }
	
	/**
	 * Runs the fetch and the parse on a new thread; results reach the handler only through
	 * parseTopicDetailData.
	 */
	public void getTopicDetailFromServerWithThread(final String topicId){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String returnData = getTopicDetailFromServer(topicId);
				parseTopicDetailData(returnData);
			}
		}).start();
	}

	/**
	 * parseTopicDetailData:解析帖子详情的json数据，更新本地数据并通知handler
	 * @param returnData
	 */
	protected void parseTopicDetailData(String returnData){
		// An empty or null response sends GET_NO_TOPIC_DETAIL_DATA and touches no stored data.
		if(Util.isNullOrEmpty(returnData)){
			handler.sendEmptyMessage(GET_NO_TOPIC_DETAIL_DATA);
		}else{
			try {
				JSONObject jsonObject = new JSONObject(returnData);
				// Every field is read with getString, so any missing key aborts the parse; it is
				// logged, and no message is sent.
				String topicId = jsonObject.getString("id");
				String replyCount = jsonObject.getString("replyCount");
				String browseCount = jsonObject.getString("browseCount");
				String content = jsonObject.getString("content");
				String recentlyReplyTime = jsonObject.getString("recentlyReplyTime");
				String recentReplyName = jsonObject.getString("recentReplyName");
				String recentReplyId = jsonObject.getString("recentReplyId");
				String uploadCount = jsonObject.getString("uploadCount");
				BBSTopic topic = new BBSTopic(topicId, replyCount, browseCount, 
						content, recentlyReplyTime, recentReplyName, recentReplyId, uploadCount);
				TopicDao tdao = new TopicDao();
				// The stored topic is updated before the handler hears of the new content and
				// reply count.
				tdao.update(topic);
				Util.sendMsg2Handler("content", content, 
						BBSDetailHelper.GET_DETAIL_FINISH, handler);
				Util.sendMsg2Handler("replyCount", replyCount, 
						BBSDetailHelper.UPDATE_REPLY_COUNT, handler);
				//对于主题的附件的list
				JSONArray attachArray = jsonObject.getJSONArray("topicAttachment");
				if(null != attachArray && attachArray.length() > 0){
					int attachLength = attachArray.length();
					for(int j=0;j<attachLength;j++){
						JSONObject attachObj = attachArray.getJSONObject(j);
						if(attachObj!=null){
							AttachmentFile attach = new AttachmentFile();
							attach.setAttachmentid(attachObj.optString("attachmentId"));
							attach.setBbsid(topicId);
							attach.setFilename(attachObj.optString("fileName"));
							attach.setFilesize(attachObj.optString("fileSize"));
							tdao.addTopicAttach(attach);
						}
					}
					// Sent once after all attachments are stored, and only when the array is
					// non-empty.
					handler.sendEmptyMessage(HAS_ATTACHMENT);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				LogUtil.addExceptionLog(e.getMessage(),
						Util.getStackTrace(e));
			}
		}
	}

	/**
	 * Blocking request for topic detail with act=getbbsdetail; returns whatever
	 * Util.getStringFromURL yields, which may be empty.
	 */
	protected String getTopicDetailFromServer(final String topicId) {
		String url = Constants.serverUrl + "esmain/mobileplatform.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("act", "getbbsdetail"));
		params.add(new BasicNameValuePair("bbsid", topicId));
        String returnData = Util.getStringFromURL(url, params);
        return returnData;
	}
	
	/**
	 * Reads only the local database; returns null when no stored topic has this id.
	 */
	public static String getTopicContent(String topicId){
		String content = null;
		TopicDao tdao = new TopicDao();
		BBSTopic topic = tdao.getTopicById(topicId);
		if(topic != null){
			content = topic.getContent();
		}
		return content;
	}
}
