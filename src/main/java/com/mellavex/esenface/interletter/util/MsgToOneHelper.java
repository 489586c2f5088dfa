/*
 * Supports the one-to-one chat screen: it loads the history with one peer, uploads selected
 * pictures and sends a text message to the server. Each constructor fills the fields that one task
 * needs. The first serves text sending (content, date, peer, handler), the second picture upload
 * (lists, date, handler), and the third initData (the caller's chatInfoList and peer). The send
 * tasks are handed out as Runnables to run off the UI thread. They report back only through
 * Handler messages carrying MsgConst codes and an errorMsg text, which showErrorMsg turns into a
 * toast.
 */
package com.mellavex.esenface.interletter.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mellavex.esenface.contacts.bean.Organization;
import com.mellavex.esenface.contacts.dao.ContactDao;
import com.mellavex.esenface.interletter.MsgFileHelper;
import com.mellavex.esenface.interletter.dao.InterMessageDao;
import com.mellavex.esenface.interletter.dto.ChatInfo;
import com.mellavex.esenface.interletter.dto.InterMessage;
import com.mellavex.esenface.interletter.dto.InterMessageAttachment;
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

public class MsgToOneHelper {
	private Context context;
	private String msgContent;
	private String msgSendDate;
	/**
	 * The chat peer: its sender id and name are sent as the receiver, and its sender id is the key
	 * for loading the history.
	 */
	private InterMessage msgReceived;
	private Handler handler;
	/**
	 * Cleared and refilled by sendInterLetterWithPic with one ChatInfo per uploaded picture.
	 */
	private List<ChatInfo> picList;
	/**
	 * Cleared and refilled with one image HTML tag per uploaded picture, in selection order.
	 */
	private List<String> imgList;
	/**
	 * Positions in imageItemList, held as decimal strings.
	 */
	private List<String> selectedImgList;
	private List<Object> imageItemList;
	private String msgId;
	private String attachmentids;
	/**
	 * The caller's list, which initData appends to without clearing it first.
	 */
	private List<ChatInfo> chatInfoList;
	
	/**
	 * 构造MsgToOneHelper实例
	 * @param Context context 
	 * @param String msgContent 聊天内容
	 * @param String msgSendDate 发送消息的时间
	 * @param InterMessage msgReceived 接收人对象
	 * @param Handler handler 
	 * */
	public MsgToOneHelper(Context context,String msgContent,String msgSendDate,
			InterMessage msgReceived,Handler handler){
		
		this.context = context;
		this.msgContent = msgContent;
		this.msgSendDate= msgSendDate;
		this.msgReceived = msgReceived;
		this.handler = handler;
		
	}
	
	public MsgToOneHelper(Context context,List<ChatInfo> picList,List<String> imgList,List<String> selectedImgList,
			List<Object> imageItemList,String msgId,String msgSendDate,Handler handler){
		this.context = context;
		this.picList = picList;
		this.imgList = imgList;
		this.selectedImgList = selectedImgList;
		this.imageItemList = imageItemList;
		this.msgId = msgId;
		this.msgSendDate = msgSendDate;
		this.handler = handler;
		
	}
	
	
	

	public MsgToOneHelper(Context context,List<ChatInfo> chatInfoList,InterMessage msgReceived){
		this.context = context;
		this.chatInfoList = chatInfoList;
		this.msgReceived = msgReceived;
	}
	
	public MsgToOneHelper(Context context) {
		this.context = context;
	}

	/**
	 * 获取与某一人的聊天记录，将未读消息标记为已读，并下载未下载的图片附件
	 * */
	 public void initData( ) {
		 InterMessageDao msgDao = new InterMessageDao();
		 // Each stored message with the peer adds its own row if its content is non-empty, then
		 // one row per attachment. Attachment rows therefore follow their message even when the
		 // message row itself is left out.
		 List<ChatInfo> list = msgDao.findMsgListBySenderAndReceiver(msgReceived.getSenderId());
	     for(int i = 0; i < list.size() ;i++){
	    	 ChatInfo chatMsg = list.get(i);
	    	 //不显示空内容消息
	    	if(!Util.isNullOrEmpty(chatMsg.getContent())){
	    		chatInfoList.add(chatMsg);
	    	}
	    	 
	    	// Unread messages (1) are marked read (IS_READ = 0) as soon as the history is loaded.
	    	int isRead = chatMsg.getIsRead();
	 		if(isRead == 1){
	 			msgDao.updateIsReadByMessageId(MsgConst.IS_READ,chatMsg.getId());
	 		}
	 		List<InterMessageAttachment> attachs = msgDao.findAttachmentsByMsgId(chatMsg.getId());

		 	if(attachs !=null){
	 			for(int j=0;j<attachs.size();j++){
	 				InterMessageAttachment attachment = attachs.get(j);
	 				// The attachment row takes the message's date and type, carries the file size
	 				// as content2, and copies the download flag from the table.
	 				ChatInfo chatAttach = new ChatInfo(attachment.getAttachmentId(),attachment.getFileName(),chatMsg.getDate(),
							chatMsg.getType(),attachment.getFileType());
	 				chatAttach.setContent2(attachment.getFileSize());
	 				chatAttach.setFlag(attachment.getIsDownload());
	 				chatAttach.setSenderId(msgReceived.getSenderId());
	 				chatInfoList.add(chatAttach);
	 				if(attachment.getFileType() == MsgConst.PIC_FILE && attachment.getIsDownload() == 0){
	 					FileUtil fu = new FileUtil();
	 		        	String filePath = fu.getSDPATH( ) + "msgimgs" + File.separator+chatAttach.getSenderId();
	 		        	File file = new File(filePath+File.separator+chatAttach.getContent());
	 		        	if(!file.exists()){
	 		        		new MsgFileHelper(context,0).downloadFile(chatAttach, "img");
	 		        	}
	 				}
	 			}
	 		}
	     }
	 }
	 
	/**
	 * 消息返回错误信息  
	 * @param msg 包含错误信息的消息
	 * */
	 public void showErrorMsg(Message msg) {
		 // Reads the text stored under MsgConst.ERROR_MSG ("errorMsg"), the key the send methods
		 // pass to Util.sendMsg2Handler.
		 String errorMsg = msg.getData().getString( MsgConst.ERROR_MSG );
		 Util.showToast(context, errorMsg);
	 }
	 
	 /**
 	 * 当需要发送图片给服务器的时候，处理图片发送任务的线程成员
 	 * 发送图片到服务器
 	 * 调用sendInterLetterWithPic方法使其在子线程中运行
 	 * @return sendInterLetterWithPicRunnable
 	 * */
	public Runnable getSendInterLetterWithPicRunnable(final String userId) {

		Runnable sendInterLetterWithPicRunnable = new Runnable( ) {
			public void run( ) {
				sendInterLetterWithPic( userId );
			}
		};
		return sendInterLetterWithPicRunnable;
	}
	
	
	/**
	 * Uploads the selected pictures one at a time in selection order; a failure stops at that
	 * picture, so later pictures are not uploaded.
	 */
	protected void sendInterLetterWithPic(String userId) {
		// IM图片发送及入库
		String result = "";
		
		// 图片发送
		picList.clear();
		imgList.clear();
		for (int i = 0; i < this.selectedImgList.size(); i++) {
			// Each selected entry is parsed as an index into imageItemList.
			int index = Integer.parseInt(this.selectedImgList.get(i));
			ImageItem img = (ImageItem) this.imageItemList.get(index);
			
			String filepath = img.getImagePath();
			File f = new File(filepath);
			f.exists();
			
			// 调用文件传送
			result = FileUtil.uploadMsgFile(filepath);
		
			// 解析返回结果(创建json对象)
			if (result != null) {
			
				// A null upload result or a JSONException ends the batch with
				// POST_WITH_PHOTO_FAIL.
				JSONObject obj;
				try {
					obj = new JSONObject( result );
							
					// 判断返回值是否正确
					// success or not if success than set the values
					String status = obj.optString( "status" );
					
					// The first upload not answered "ok" ends the batch with POST_WITH_PHOTO_FAIL.
					// POST_WITH_PHOTO is then never sent, and tags from earlier uploads stay in
					// imgList.
					if ( !status.equals( "ok" ) ) {
						String resultMsg = obj.optString( "msg" );
						Util.sendMsg2Handler( "errorMsg", resultMsg, MsgConst.POST_WITH_PHOTO_FAIL, handler );
						return;
					}
				
					//从返回信息中提取出附件ID, 附件大小尺寸，文件名
					String attachmentId = obj.optString( "attachmentId" );
					String contentType = obj.optString( "contentType" );
					String fileName = obj.optString( "fileName" );
					String fileSize = obj.optString( "fileSize" );
						
					String width = Integer.toString( img.getWidth( ) );
					String height = Integer.toString( img.getHeight( ) );
				    
					//生成需要插入内容的标签，将相关信息保存，并保存到当前对话列表
					String imghtml =
							MsgFileHelper.setImgHtml( attachmentId, contentType, fileName, width, height );
					
					imgList.add( imghtml );
					// The chat entry points at the local file path, and its id is left empty.
					ChatInfo cif = new ChatInfo( "" , filepath, msgSendDate , MsgConst.SENT , MsgConst.PIC_FILE); 
					picList.add( cif );
					//保存到文件夹
					FileUtil fu = new FileUtil();
					String newFilePath = fu.getSDPATH( ) + "msgimgs" + File.separator + userId;
					// A copy goes to msgimgs/<userId> under the SD path, the folder initData
					// checks before downloading pictures.
					fu.copyFile( img.getImagePath(), newFilePath, img.getImageName() );
				} catch (JSONException e) {
					e.printStackTrace();
					LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
					Util.sendMsg2Handler("errorMsg", "网络异常，发送失败", MsgConst.POST_WITH_PHOTO_FAIL, handler);
					return;
				}
            } else {
				Util.sendMsg2Handler("errorMsg", "网络异常，发送失败", MsgConst.POST_WITH_PHOTO_FAIL, handler);
				return;
            }
		}
		//发送完成
		handler.sendEmptyMessage( MsgConst.POST_WITH_PHOTO );
	}

	/**
	 * Stores a picture attachment for msgId under a new random UUID id, with file type PIC_FILE
	 * and type value 1.
	 */
	protected void addAttachmentToTable(String msgId,String fileName,String fileSize) {
		InterMessageDao msgDao = new InterMessageDao();
		String attachmentId = String.valueOf(UUID.randomUUID());
		
		InterMessageAttachment msgAttach = new InterMessageAttachment(attachmentId,
				msgId,fileName,fileSize,MsgConst.PIC_FILE,1,0);
		msgDao.insertAttchment(msgAttach);
	}

	/**
     * 当需要发送文字消息给服务器的时候，处理文字发送任务的线程成员
 	 * 发送文字消息到服务器
 	 * 调用doSendInterLetter方法使其在子线程中运行
 	 * @return sendInterLetterRunnable
 	 * */
	public Runnable getSendInterLetterRunnable(final String msgText) {
		Runnable sendInterLetterRunnable = new Runnable(){
			public void run( ) {
				// Maps the send result to handler messages. A null or empty result means a network
				// failure. "empty" means there was nothing to send: it is reported as missing
				// input when the network flag is set and as a network failure otherwise. Any other
				// result is decided by the JSON reply, and every failure uses POST_MSG_FAIL with
				// an errorMsg text.
				String returnData = doSendInterLetter( msgText );
				
				if(Util.isNullOrEmpty(returnData)){
					Util.sendMsg2Handler("errorMsg", "网络异常，发送失败", MsgConst.POST_MSG_FAIL, handler);
				}else{
					if(returnData.equals("empty")){
						if(Constants.isNetConnect){
							Util.sendMsg2Handler("errorMsg", "请输入消息内容或添加图片", MsgConst.POST_MSG_FAIL, handler);
						}else{
							Util.sendMsg2Handler("errorMsg", "网络异常，发送失败", MsgConst.POST_MSG_FAIL, handler);
						}
						
					}else{
						try {
							JSONObject jsonObject = new JSONObject(returnData);
							// A blank successsize shows the server's failureinfo, or a default
							// text when that is empty; any other value counts as success. A reply
							// lacking either key throws JSONException, which is only logged, so
							// the handler gets no message.
							String successSize = jsonObject.getString("successsize");
							if(Util.isNullOrEmpty(successSize.trim())){
								
								String failureinfo = jsonObject.getString("failureinfo");
								if (Util.isNullOrEmpty(failureinfo)){
									failureinfo = "发送失败";
								}
								Util.sendMsg2Handler("errorMsg",failureinfo, MsgConst.POST_MSG_FAIL, handler);
								
							}else{
								
								handler.sendEmptyMessage(MsgConst.POST_MSG_SUCCESS);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							LogUtil.addExceptionLog(e.getMessage(),Util.getStackTrace(e));
						}
					}
				}
				
				}
		};

		return sendInterLetterRunnable;
	}
	
	/**
	 * @param msgText 消息标题，为空且有消息内容时默认为"图片"
	 * @return String json格式的字符串 "{\"failuresize\":\"0\",\"msgid\":\"8a808182403c862601403c8b096a0001\",\"successsize\":\"1\"}"
	 * */
	
	private String doSendInterLetter(String msgText){
		String returnData;
		// When both title and content are empty, the "empty" marker is returned and no request is
		// made.
		if (Util.isNullOrEmpty(msgText) && Util.isNullOrEmpty(msgContent)) {
			returnData = "empty";
		}else{
			// A blank title with non-empty content gets the default picture title.
			if(Util.isNullOrEmpty(msgText)&& !Util.isNullOrEmpty(msgContent)){
				msgText = "图片";  //默认内部信息标题 
			}
			
			// Newlines become <br/> in the msgContent field itself, so "a\nb" becomes "a<br/>b"
			// and a second call sends the already converted text.
			if(msgContent.contains("\n")){
				msgContent = msgContent.replaceAll("\n", "<br/>");
			}
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("act","sendinterletter"));
			// The peer's sender id and name are sent as the receiver fields.
			params.add(new BasicNameValuePair("receiverIds",msgReceived.getSenderId()));
			params.add(new BasicNameValuePair("receiver",msgReceived.getSenderName()));
			params.add(new BasicNameValuePair("messageTitle",msgText));
			params.add(new BasicNameValuePair("messageContent",msgContent));
			params.add(new BasicNameValuePair("messageSendDate",msgSendDate));
			returnData = Util.getStringFromURL(Constants.serverUrl + "esmain/mobileplatform.do", params);
		}
		
		return returnData;
	}

	/**
	 * 消息内容只有图片时，列表删除该空消息
	 * @param List 需要操作的消息List
	 * */
	public static void removeMsgWithOnlyPic(List<ChatInfo> list) {
		// The i-- after a removal keeps the next element from being skipped. Content must not be
		// null; spaces and &nbsp; alone count as empty.
		for(int i=0;i<list.size();i++){
			// For "&nbsp; \t" the cleaned text is empty, so the entry is removed.
			String temp = list.get(i).getContent().replaceAll("&nbsp;", "").replaceAll("\\s*", "");
			if(Util.isNullOrEmpty(temp.trim())){
				list.remove(i);
				i--;
			}
		}
	}
	
	/**
	 * 查看联系人表中该userId对应人员的全名是否为空
	 * */
	public static boolean isUserMissing(String userId){
		ContactDao cdao = new ContactDao();
		// Returns true when the contact's caption is null or empty; getPersonInfoByUserId must
		// return an object even for an unknown id.
		return Util.isNullOrEmpty(cdao.getPersonInfoByUserId(userId).getCaption());
	}
	
	/**
	 * 查看联系人表中是否存在该orgId 信息：不存在 直接取organizationName
	 * */
	public static boolean isOrgExesit(String orgId){
		boolean isExit = true;
		ContactDao cdao = new ContactDao();
		// Returns true when ContactDao finds an organization for orgId and false when it returns
		// null.
		Organization org = cdao.getOrgById(orgId);
		if(org == null){
			isExit = false;
		}
		return isExit;
	}
	
}
