/*
 * Loads, stores and sends internal letters to one or more contacts, and creates or updates the
 * message groups that multi-recipient letters belong to. The constructors fill different subsets
 * of fields, and each path reads only its own: the group-id/list constructor feeds initData, the
 * picture constructor feeds the picture upload runnable, and the contact/content constructor feeds
 * the text send runnable. Network work runs in returned runnables or new threads and reports back
 * only through Handler message codes from MsgConst, with error text passed under the "errorMsg"
 * key that showErrorMsg reads. The group id is a static field, so the last call to the first
 * constructor sets it for every instance and for the static addMsgToTable.
 */
package com.mellavex.esenface.interletter.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mellavex.esenface.interletter.MsgFileHelper;
import com.mellavex.esenface.interletter.dao.InterMessageDao;
import com.mellavex.esenface.interletter.dto.ChatInfo;
import com.mellavex.esenface.interletter.dto.InterMessage;
import com.mellavex.esenface.interletter.dto.InterMessageAttachment;
import com.mellavex.esenface.interletter.dto.InterMessageGroup;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.bean.ImageItem;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.FileUtil;
import com.mellavex.esenface.util.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 给n个人发信
 *
 */
public class MsgToSomeHelper {
	//群发时该值会有值
	private static String gid;
	/**
	 * Caller-owned list that initData appends to; it must be non-null whenever gid is non-empty.
	 */
	private List<ChatInfo> chatInfoList;
	private String contactIds;
	private String contactNames;
	private String msgId;
	private String msgSendDate;
	private Context context;
	private Handler handler;
	private String msgContent;
	/**
	 * imgList and picList are cleared and refilled by the picture send, so the caller's own list
	 * objects passed to the constructor hold the results afterwards.
	 */
	private List<String> imgList;
	/**
	 * Each entry is a decimal index into imageItemList, whose items must be ImageItem.
	 */
	private List<String> selectedImgList;
	private List<Object> imageItemList;
	private List<ChatInfo> picList;
	private String attachmentids;
	
	
	public MsgToSomeHelper(String gid, String contactIds, List<ChatInfo> chatInfoList, Context context) {
		// Assigning the static field changes the group id seen by every instance, including ones
		// built earlier.
		MsgToSomeHelper.gid = gid;
		this.contactIds = contactIds;
		this.chatInfoList = chatInfoList;
		this.context = context;
	}
	public MsgToSomeHelper(Context context) {
		this.context = context;
	}
	
	/**
	 * 构造函数
	 */
	public MsgToSomeHelper(List<ChatInfo> picList, List<String> imgList, List<String> selectedImgList,
			List<Object> imageItemList,String msgId,String msgSendDate, Handler handler) {
		this.picList = picList;
		this.imgList = imgList;
		this.selectedImgList = selectedImgList;
		this.imageItemList = imageItemList;
		this.msgId = msgId;
		this.msgSendDate = msgSendDate;
		this.handler = handler;
	}
	
	/**
	 * 构造函数
	 * @param contactIds 
	 * @param contactNames 
	 * @param handler 
	 * @param msgContent 
	 * @param msgSendDate 
	 */
	public MsgToSomeHelper(String contactIds,String contactNames,Handler handler,String msgContent, String msgSendDate) {
		this.contactIds = contactIds;
		this.contactNames = contactNames;
		this.handler = handler;
		this.msgContent = msgContent;
		this.msgSendDate = msgSendDate;
	}
	
	/**
	 * 构造函数
	 * @param context
	 * @param handler
	 */
	public MsgToSomeHelper(Context context,Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/**
	 * 初始化数据
	 * 
	 */
	public void initData() {
		
		InterMessageDao msgDao = new InterMessageDao();
		
		// With no group id nothing is loaded and chatInfoList is left untouched.
		if (!Util.isNullOrEmpty(gid)) {
			List<ChatInfo> list = msgDao.findMsgListByGroupId(gid);
			for (int i = 0; i < list.size(); i++) {
				ChatInfo chatMsg = list.get(i);
				String contentMsg = chatMsg.getContent();
				if (!Util.isNullOrEmpty(contentMsg)) {
					// Messages with empty content are skipped, but their attachments below are
					// still added.
					chatInfoList.add(chatMsg);
				}
				// A stored flag of 1 is rewritten to 0 for that message id.
				if (chatMsg.getIsRead() == 1) {
					msgDao.updateIsReadByMessageId(0,chatMsg.getId());
				}
				
				List<InterMessageAttachment> attachs = msgDao
						.findAttachmentsByMsgId(chatMsg.getId());
				if (attachs == null)
					continue;
				
				for (int j = 0; j < attachs.size(); j++) {
					InterMessageAttachment attachment = attachs.get(j);
					// Each attachment becomes its own ChatInfo placed right after its message,
					// carrying the message's date, type and contact name.
					ChatInfo chatAttach = new ChatInfo(
							attachment.getAttachmentId(),
							attachment.getFileName(), chatMsg.getDate(),
							chatMsg.getType(), attachment.getFileType());
					// The file size travels in content2 and the download state in the flag.
					chatAttach.setContent2(attachment.getFileSize());
					chatAttach.setContactName(chatMsg.getContactName());
					chatAttach.setFlag(attachment.getIsDownload());
					chatAttach.setSenderId(gid);
					chatInfoList.add(chatAttach);
					if (attachment.getFileType() == 1) {
						FileUtil fu = new FileUtil();
						// For example, with gid "g1" and content "a.jpg" the path is getSDPATH() +
						// "msgimgs/g1/a.jpg", so getSDPATH() must end with a separator.
						String filePath = fu.getSDPATH() + "msgimgs" + File.separator
								+ chatAttach.getSenderId() + File.separator
								+ chatAttach.getContent();
						File file = new File(filePath);
						// Only missing image files (file type 1) are downloaded; existing ones are
						// reused.
						if (!file.exists()) {
							MsgFileHelper msgFileHelper = new MsgFileHelper(context,1);
							msgFileHelper.downloadFile(chatAttach,"img");
						}
					}
				}
			}
		}

	}

	/**
	 * 显示错误信息
	 * 
	 * @param msg
	 */
	public void showErrorMsg(Message msg) {
		// Reads the text stored under the same "errorMsg" key that the send paths give
		// Util.sendMsg2Handler.
		String errorMsg = msg.getData().getString("errorMsg");
		Util.showToast(context, errorMsg);
	}

	/**
	 * 将逗号分开的字符串转成list
	 */
	public static ArrayList<String> getArrayListFromString(
			String str) {
		ArrayList<String> list = null;
		// Null or empty input yields null, not an empty list.
		if (Util.isNullOrEmpty(str)) {
			return list;
		}
		list = new ArrayList<String>();
		// String.split keeps inner empty pieces but drops trailing ones, so "a,,b," gives [a, "",
		// b].
		String[] strArr = str.split(",");
		for (int i = 0; i < strArr.length; i++) {
			list.add(strArr[i]);
		}
		return list;
	}

	/**
	 * 将list转成逗号分开的字符串
	 */
	public static String listToString(ArrayList<String> list) {
		// An empty or null list yields null.
		String value = null;
		if (list != null && list.size() > 0) {
			// ArrayList.toString gives "[a, b]"; the substring takes everything between the
			// bracket and the first "]", giving "a, b".
			value = list.toString().substring(1,
					list.toString().indexOf("]"));
			
			// Removing every space turns "a, b" into "a,b", and also removes spaces inside
			// elements, so "Ann Lee" becomes "AnnLee".
			while (value.contains(" ")) {
                value = value.replace(" ", "");
            }
		}
		return value;
	}

	/**
	 * 去掉只有图片的消息，即空消息
	 * 
	 * @param list
	 */
	public static void removeMsgWithOnlyPic(List<ChatInfo> list) {
		for (int i = 0; i < list.size(); i++) {
			// A message counts as empty when nothing is left after removing "&nbsp;" and all
			// whitespace.
			String temp = list.get(i).getContent()
					.replaceAll("&nbsp;", "").replaceAll("\\s*", "");
			if (Util.isNullOrEmpty(temp.trim())) {
				// After removal the next element shifts into index i, so i is stepped back to
				// avoid skipping it.
				list.remove(i);
				i--;
			}
		}
	}
	
	/**
	 * 向附件表中添加一条附件记录
	 * 
	 * @param msgId
	 * @param fileName
	 * @param fileSize
	 */
	private void addAttachmentToTable(String msgId, String fileName,
			String fileSize) {
		InterMessageDao msgDao = new InterMessageDao();
		// A random UUID gives each attachment row its own id without asking the server.
		String attachmentId = String.valueOf(UUID.randomUUID());
		InterMessageAttachment msgAttach = new InterMessageAttachment(
				attachmentId, msgId, fileName, fileSize,
				1, 1, 0);
		msgDao.insertAttchment(msgAttach);
	}
	
	/**
	 * 保存内容到数据库
	 * @param editMsgText 
	 * @param msgId 
	 * @param msgSendDate 
	 * @param contactIds 
	 * @param contactNames 
	 */
	public static void addMsgToTable(String editMsgText,String msgId,String msgSendDate, String contactIds, String contactNames) {
		InterMessageDao msgDao = new InterMessageDao();
		InterMessage msgToSend = new InterMessage(msgId, contactIds, contactNames,
				Constants.userName, editMsgText, msgSendDate);
		// The receiver id is the current user, taken from Constants.userId.
		msgToSend.setReceiverId(Constants.userId);
		msgToSend.setMsgType(1);
		// More than one id, such as "u1,u2", marks a group letter that gets the static gid.
		if (contactIds.contains(",")) {
			//如果是群组，就增加groupId
			msgToSend.setGroupId(gid);
		}
		msgToSend.setIsRead(0);
		msgDao.insert(msgToSend);
		
		// The group row is inserted even for a single contact, using whatever gid is currently
		// set.
		InterMessageGroup group = new InterMessageGroup(gid, contactNames, contactIds,contactNames);
		msgDao.insertMessageGroup(group);
	}
	
	/**
	 * 发送带图片的信息
	 * @param gid 
	 */
	public Runnable getSendInterLetterWithPicRunnable(final String gid) {
		// The gid argument is captured here and used for the local copy directory, not the static
		// field.
		Runnable sendInterLetterWithPicRunnable = new Runnable() {

			@Override
			public void run() {
				sendInterLetterWithPic(gid);
			}
		};
		return sendInterLetterWithPicRunnable;
	}
	
	/**
	 * 发送带图片的信息
	 * @param gid 
	 * 
	 */
	private void sendInterLetterWithPic(String gid) {
		// Clearing first means the lists hold only this run's images, and after a failure they
		// keep the images done before it.
		picList.clear();
		imgList.clear();
		for (int i =0; i<selectedImgList.size(); i++) {
			// A non-numeric entry throws NumberFormatException, which nothing here catches.
			int index = Integer.parseInt(selectedImgList.get(i));
			ImageItem img = (ImageItem) imageItemList.get(index);
			//上传每一张图片
			String filepath = img.getImagePath();
			String result = FileUtil.uploadMsgFile(filepath);
			if (result != null) {
				try {
					JSONObject obj = new JSONObject(result);
					String  status = obj.optString("status");
					// An upload rejected by the server, a null result or a JSONException stops
					// the whole send with code 3, and code 1 is never sent.
					if (!status.equals("ok")) {
						String resultMsg = obj.optString("msg");
						Util.sendMsg2Handler("errorMsg", resultMsg, MsgConst.POST_WITH_PHOTO_FAIL, handler);
						return;
					}
					String attachmentId = obj.optString("attachmentId");
					String contentType = obj.optString("contentType");
					String fileName = obj.optString("fileName");
					obj.optString("fileSize");
					String width = Integer.toString(img.getWidth());
					String height = Integer.toString(img.getHeight());
					// The uploaded attachment's id, type, name and the local pixel size are
					// combined into the HTML stored in imgList for the letter body.
					String imghtml = MsgFileHelper.setImgHtml(attachmentId, contentType, fileName, width, height);
					imgList.add(imghtml);
					// picList keeps the local path so the sender's view can show the image.
					picList.add(new ChatInfo("",filepath,msgSendDate,1,1));
					
					FileUtil fu = new FileUtil();
					String newFilePath = fu.getSDPATH() + "msgimgs" + File.separator
							+ gid;
					//把图片拷贝到一个新目录
					fu.copyFile(img.getImagePath(), newFilePath, img.getImageName());
				} catch (JSONException e) {
					e.printStackTrace();
					LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
					Util.sendMsg2Handler("errorMsg", "网络异常，发送失败", MsgConst.POST_WITH_PHOTO_FAIL, handler);
					return;
				}
			} else {
				Util.sendMsg2Handler("errorMsg", "网络异常，发送失败", MsgConst.POST_WITH_PHOTO_FAIL, handler);
				return;
			}
		}
		// Reached only when every selected image uploaded; an empty selection reaches it at once.
		handler.sendEmptyMessage(MsgConst.POST_WITH_PHOTO);
	}

	/**
	 * 发送不带图片的信息
	 * @param msgText 信息标题
	 * 
	 */
	public Runnable getSendInterLetterRunnable(final String msgText) {
		
		Runnable sendInterLetterRunnable = new Runnable() {
			
			@Override
			public void run() {
				String returnData = doSendInterLetter(msgText);
				// A null or empty reply from the request is treated as a network failure.
				if (Util.isNullOrEmpty(returnData)) {
					Util.sendMsg2Handler("errorMsg", "网络异常，发送失败", MsgConst.POST_MSG_FAIL, handler);
					return;
				}
				// "empty" is the marker doSendInterLetter returns when both title and content are
				// blank.
				if (returnData.equals("empty")) {
					//先判断当前网络是否为连上
					if (Constants.isNetConnect) {
						Util.sendMsg2Handler("errorMsg", "请输入消息内容或添加图片", MsgConst.POST_MSG_FAIL, handler);
					} else {
						Util.sendMsg2Handler("errorMsg", "网络异常，发送失败", MsgConst.POST_MSG_FAIL, handler);
					}
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(returnData);
					// getString throws if the key is missing, so that case ends in the catch below
					// with no handler message.
					String successSize = jsonObject.getString("successsize");
					if (Util.isNullOrEmpty(successSize)) {
						// An empty count returns without telling the handler anything.
						return;
					}
					int sucSize = Integer.parseInt(successSize);
					String[] ids = contactIds.split(",");
					// For example, contactIds "a,b,c" gives 3 ids: a count of 2 reports
					// failureinfo or a default text, and 3 reports success.
					if (sucSize < ids.length) {
						String failureinfo = jsonObject.getString("failureinfo");
						if (Util.isNullOrEmpty(failureinfo)) {
							failureinfo = "发送失败";
						}
						Util.sendMsg2Handler("errorMsg", failureinfo, MsgConst.POST_MSG_FAIL, handler);
					} else {
						handler.sendEmptyMessage(MsgConst.POST_MSG_SUCCESS);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
				}
			}
		};
		return sendInterLetterRunnable;
	}
	
	/**
	 * 向服务器请求发送内部信
	 * @param msgText 信息标题
	 * @return 返回消息
	 * 
	 */
	private String doSendInterLetter(String msgText) {
		// The title and content are both checked, so a picture-only letter with empty title still
		// goes through.
		if (Util.isNullOrEmpty(msgText) && Util.isNullOrEmpty(msgContent)) {
			return "empty";
		}
		if (Util.isNullOrEmpty(msgText) && !Util.isNullOrEmpty(msgContent)) {
			// An empty title with content present gets a fixed title instead.
			msgText = "图片";
		}
		//将msgContent中的\n换成<br/>
		if (msgContent != null && msgContent.contains("\n")) {
			// The field itself is rewritten, so later sends reuse the converted text.
			msgContent = msgContent.replaceAll("\n", "<br/>");
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("act", "sendinterletter"));
		params.add(new BasicNameValuePair("receiverIds", contactIds));
		params.add(new BasicNameValuePair("receiver", contactNames));
		params.add(new BasicNameValuePair("messageTitle", msgText));
		params.add(new BasicNameValuePair("messageContent", msgContent));
		params.add(new BasicNameValuePair("messageSendDate", msgSendDate));
		// The group id is sent only for several recipients, while groupName is always the contact
		// names.
		if (contactIds.contains(",")) {
			//如果是群组，就增加groupId
			params.add(new BasicNameValuePair("groupId", gid));
		}
		params.add(new BasicNameValuePair("groupName", contactNames));
		String s = Util.getStringFromURL(Constants.serverUrl
				+ "esmain/mobileplatform.do", params);
		return s;
	}

	/**
	 * 创建消息群
	 */
	public void createMsgGroup(final String gid,final ArrayList<String> idList,
			final ArrayList<String> captionList,final Handler handler) {
        // The request runs on a new thread, and the result is given only to the handler passed in,
        // not the field.
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
		        params.add(new BasicNameValuePair("act", "createmsggroup"));
		        params.add(new BasicNameValuePair("gid", gid));
		        // Null lists become null parameters through listToString; the caption list also
		        // serves as the group name.
		        params.add(new BasicNameValuePair("idList", listToString(idList)));
		        params.add(new BasicNameValuePair("captionList", listToString(captionList)));
		        params.add(new BasicNameValuePair("groupName", listToString(captionList)));
		        String returnData = Util.getStringFromURL(Constants.serverUrl
		                + "esmain/mobileplatform.do", params);
		        // Only a reply of exactly "1" counts as success; anything else, including no
		        // reply, is failure.
		        if (Util.isNullOrEmpty(returnData)
		                || !returnData.equals("1")) {
		            handler.sendEmptyMessage(MsgConst.CREATE_GROUP_FAIL);
		        } else {
		            handler.sendEmptyMessage(MsgConst.CREATE_GROUP_SUCCESS);
		        }
			}
		}).start();
		 
	}
	
	    /**
         * 修改消息群
         */
    public void updateMsgGroup(final String gid,final ArrayList<String> idList,
            final ArrayList<String> captionList,final Handler handler) {
        // Same request shape and success rule as createMsgGroup, differing only in the act value
        // and the result codes.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("act", "updattemsggroup"));
                params.add(new BasicNameValuePair("gid", gid));
                params.add(new BasicNameValuePair("idList", listToString(idList)));
                params.add(new BasicNameValuePair("captionList", listToString(captionList)));
                params.add(new BasicNameValuePair("groupName", listToString(captionList)));
                String returnData = Util.getStringFromURL(Constants.serverUrl
                        + "esmain/mobileplatform.do", params);
                if (Util.isNullOrEmpty(returnData)
                        || !returnData.equals("1")) {
                    handler.sendEmptyMessage(MsgConst.UPDATE_GROUP_FAIL);
                } else {
                    handler.sendEmptyMessage(MsgConst.UPDATE_GROUP_SUCCESS);
                }
            }
        }).start();
         
    }
	
}
