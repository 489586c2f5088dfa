/*
 * Builds the chat rows of a message list. An incoming message (type 0) and an outgoing one use two
 * containers in one layout. Content type 2 is an attachment, type 1 is an image drawn as an
 * ImageSpan from a soft-reference bitmap cache, and anything else is text turned into HTML with
 * expression images. Download state comes from ChatInfo.getFlag and from Constants.msgProgressMap,
 * keyed by message id. A click on an incoming attachment either opens the file or starts
 * DownloadMsgAttachmentService. The shared mutable fileFlag picks the msgimgs or msgfiles
 * directory for path building, the containment check and the download request, so each caller sets
 * it first.
 */
package com.mellavex.esenface.interletter.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellavex.esenface.R;
import com.mellavex.esenface.interletter.dto.ChatInfo;
import com.mellavex.esenface.interletter.service.DownloadMsgAttachmentService;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.ExpressionUtil;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.BitmapUtil;
import com.mellavex.esenface.util.util.FileUtil;
import com.mellavex.esenface.util.util.Util;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMsgViewAdapter extends BaseAdapter {

	private Context context;
	private List<ChatInfo> list;
	private LayoutInflater mInflater;
	/**
	 * getView and the click listener overwrite this for every row or click. getAttachmentFilePath,
	 * isInsideAttachmentDir and downloadAttachment read whatever value was set last.
	 */
	private String fileFlag="file";//fileFlag="file",提示此为附件
									// fileFlag="img",提示此为显示的图片
	private Map<String,SoftReference<Bitmap>> imageCache=new HashMap<String,SoftReference<Bitmap>>();
	
	/**
	 * The attachment status text shows HAS_DOWNLOAD when ChatInfo.getFlag() is 1 or the progress
	 * map reaches 100, and CLICK_DOWNLOAD otherwise.
	 */
	private static final String CLICK_DOWNLOAD = "点击下载";
	private static final String HAS_DOWNLOAD = "已下载，点击打开";
	

	/**
	 * 来源标志，为1时显示第三方的名称
	 */
	private int flag; 

	
	/**
	 * 消息视图适配器的构造方法
	 * @param context 当前Activity的上下文
	 * @param list 消息体
	 */
	public ChatMsgViewAdapter(Context context, List<ChatInfo> list,int flag) {
		// The list is held by reference, so getCount and getItem always read the caller's current
		// list.
		this.context = context;
		this.list = list;
		this.mInflater = LayoutInflater.from(context);
		this.flag = flag;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * This only swaps the reference. The caller has to refresh the view to show the new rows.
	 */
	public void setList(List<ChatInfo> list) {
		this.list = list;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder hodler = null;
		// Views are looked up once at inflation and cached in the tag, so recycled rows reuse the
		// holder.
		if (convertView == null) {
			hodler = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.intermsg_lv_item, null);
			hodler.fromContainer = (ViewGroup) convertView.findViewById(R.id.chart_from_container);
			hodler.toContainer = (ViewGroup) convertView.findViewById(R.id.chart_to_container);
			hodler.fromContent = (TextView)convertView.findViewById(R.id.chatfrom_content);
			hodler.toContent = (TextView)convertView.findViewById(R.id.chatto_content);
			hodler.chatFromPerson = (ImageView)convertView.findViewById(R.id.chatfrom_icon);
			hodler.chatToPerson = (ImageView)convertView.findViewById(R.id.chatto_icon);
			hodler.time = (TextView)convertView.findViewById(R.id.chat_time);
			hodler.contactName = (TextView)convertView.findViewById(R.id.chatfrom_name);//第三方名称
			hodler.pbar = (ProgressBar)convertView.findViewById(R.id.progress_attach_download);
			hodler.attachStatus = (TextView)convertView.findViewById(R.id.attach_status);
			convertView.setTag(hodler);
		} else {
			hodler = (ViewHolder) convertView.getTag();
		}
		// This is final so the click listener below binds to this row's message and not to a later
		// recycled one.
		final ChatInfo chatInfo = list.get(position);
		//从第三方进来，则显示第三方的名称
		if(flag==1){
			hodler.contactName.setVisibility(View.VISIBLE);
			hodler.contactName.setText(chatInfo.getContactName());
		}
		// Type 0 draws on the from side, and every other type value draws on the to side.
		if (chatInfo.getType() == 0) {//显示from的消息处理
			hodler.toContainer.setVisibility(View.GONE);
			hodler.fromContainer.setVisibility(View.VISIBLE);
			if(chatInfo.getContentType() == 2){//附件处理
				// The three &nbsp; keep the name and content2 apart, because Html.fromHtml
				// collapses plain spaces.
				String contentText=chatInfo.getContent()+"&nbsp;&nbsp;&nbsp;"+chatInfo.getContent2()+"<br>";
				hodler.fromContent.setText(Html.fromHtml(contentText));
				//附件状态 flag为0，没有下载，为1时，则下载过
				hodler.attachStatus.setVisibility(View.VISIBLE);
				if(chatInfo.getFlag()==1)
					hodler.attachStatus.setText(HAS_DOWNLOAD);
				else
					hodler.attachStatus.setText(CLICK_DOWNLOAD);
			}else if(chatInfo.getContentType()==1){//图片处理
				// The path must be built under msgimgs, so fileFlag is switched before
				// getAttachmentFilePath reads it.
				fileFlag="img";
				String filePath = getAttachmentFilePath(chatInfo);
				SpannableStringBuilder sb =handler(hodler.fromContent,filePath, chatInfo.getContentType());
				hodler.fromContent.setText(sb);
				hodler.attachStatus.setVisibility(View.GONE);
			}else{//消息处理
				String contentStr =chatInfo.getContent();
				// Html.fromHtml treats raw newlines as spaces, so they are turned into <br/> to
				// keep the line breaks.
				if(contentStr.contains("\n")){
					contentStr = contentStr.replaceAll("\n", "<br/>");
				}
				// imageGetter resolves the img tags that ExpressionUtil produces.
				hodler.fromContent.setText(Html.fromHtml(ExpressionUtil.getExpressonHtml(this.context, contentStr), imageGetter, null));
				hodler.attachStatus.setVisibility(View.GONE);
			}
			hodler.time.setText(chatInfo.getDate());
		} else {//显示to(本部手机端)的消息处理
			hodler.toContainer.setVisibility(View.VISIBLE);
			hodler.fromContainer.setVisibility(View.GONE);
			if(chatInfo.getContentType() == 2){
				// Outgoing attachments are plain text and never change the status view.
				hodler.toContent.setText(chatInfo.getContent()+" "+chatInfo.getContent2());
			}else if(chatInfo.getContentType()==1){
				fileFlag = "img";
				SpannableStringBuilder sb =handler(hodler.toContent,getAttachmentFilePath(chatInfo), chatInfo.getContentType());
				hodler.toContent.setText(sb);	
			}else{
				hodler.toContent.setText(Html.fromHtml(ExpressionUtil.getExpressonHtml(this.context, chatInfo.getContent()), imageGetter, null));
			}
			hodler.time.setText(chatInfo.getDate());
		}

		
		//将附件的下载进度条显示情况，进行更新
		hodler.pbar.setVisibility(View.GONE);
		for (Map.Entry<String, Integer> entry : Constants.msgProgressMap.entrySet()) {
			String key = entry.getKey().toString();
			int value = entry.getValue();
			if (key.equals(chatInfo.getId())) {
				// A value from 0 to 99 means downloading, and 100 means done. Any other value
				// leaves the status as set above.
				if (value >= 0 && value < 100) {// 正在下载,设置进度条
					hodler.attachStatus.setVisibility(View.GONE);
					hodler.pbar.setVisibility(View.VISIBLE);
					hodler.pbar.setProgress(value);
				} else if (value == 100) {// 下载完毕
					hodler.pbar.setVisibility(View.GONE);
					hodler.attachStatus.setVisibility(View.VISIBLE);
					hodler.attachStatus.setText(HAS_DOWNLOAD);
				}
			}
		}

		// The listener is attached only to the from container, so only incoming attachments
		// respond to a click.
		hodler.fromContainer.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				//点击附件进行下载
				if(chatInfo.getContentType()==2){
					fileFlag = "file";
					String attachPath = getAttachmentFilePath(chatInfo);
					// The file name comes from the message content. If the canonical path leaves
					// the msgfiles directory, the click does nothing.
					if (!isInsideAttachmentDir(attachPath)) {
						return;
					}
					File file = new File(attachPath);
					// An existing file with flag 1 opens. Offline, a toast is shown instead.
					// Online, only flag 0 starts a download, so a flag-1 message whose file is
					// gone does nothing.
					if(file.exists()&&chatInfo.getFlag()==1){//文件已下载，则打开文件
						FileUtil.openFile(context, file);
					}else{
						if (!Constants.isNetConnect) {
							Util.showToast(context, Constants.CONNECT_NET);
						}else{
							if(chatInfo.getFlag()==0)
								downloadAttachment(chatInfo);
						}		
					}
								
				}
			}
		});
		return convertView;
	}
	
	/**
	 * 获取附件的文件路径
	 */
	private String getAttachmentFilePath(ChatInfo chatInfo){
		//文件的存在与否处理
		FileUtil fu = new FileUtil();
		String filePath;
		// The directory name is appended directly to getSDPATH(). For example, sender "u7" with
		// content "a.pdf" gives getSDPATH()+"msgfiles/u7/a.pdf".
		if (fileFlag.equals("img"))
			filePath = fu.getSDPATH() + "msgimgs" + File.separator +chatInfo.getSenderId() + File.separator+chatInfo.getContent();
		else
			 filePath = fu.getSDPATH() + "msgfiles" + File.separator + chatInfo.getSenderId() + File.separator+chatInfo.getContent();
		return filePath;
	}

	/**
	 * 判断文件路径是否位于当前附件目录之内
	 */
	private boolean isInsideAttachmentDir(String filePath) {
		FileUtil fu = new FileUtil();
		String dir = fu.getSDPATH() + (fileFlag.equals("img") ? "msgimgs" : "msgfiles");
		try {
			// The trailing separator stops a sibling such as ".../msgfilesX/a" from passing the
			// prefix test against ".../msgfiles".
			String base = new File(dir).getCanonicalPath() + File.separator;
			return new File(filePath).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// When canonicalization fails, the path counts as outside, so the caller skips the
			// file.
			return false;
		}
	}

	/**
	 * 内信附件下载转跳方法
	 */
	protected void downloadAttachment(ChatInfo chatInfo) {
		try {
			@SuppressWarnings("rawtypes")
			Class downloadService = DownloadMsgAttachmentService.class;
			// The service is started by explicit class with an action. Any exception from building
			// or starting the intent is logged and not rethrown.
			Intent downloadIntent = new Intent(context, downloadService);
			downloadIntent.setAction("com.mellavex.esenface.interletter.DOWNLOAD_MSG_ATTACHMENT_SERVICE");
			Bundle bundle = new Bundle();
			// The whole ChatInfo is serialized into the extras, and the current fileFlag goes with
			// it under "fileflag".
			bundle.putSerializable("chatInfoAttach", chatInfo);
			bundle.putString("fileflag", fileFlag);
			downloadIntent.putExtras(bundle);
			context.startService(downloadIntent);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}
	}

	/**
	 * for listview showing image
	 * 
	 * @param gifTextView
	 * @param filePath
	 * @param showType
	 * @return
	 */
	private SpannableStringBuilder handler(TextView gifTextView, String filePath, int showType) {
		// The text is the path itself, and any span set below covers all of it, so the path
		// characters display as one image.
		SpannableStringBuilder sb = new SpannableStringBuilder(filePath);
		// Any showType other than 1 returns the plain path text with no span.
		if (showType == 1) {
			try {
				File file = new File(filePath);
				if(file.exists() && isInsideAttachmentDir(filePath)){
					Bitmap bitmap =getBitmapByPath(filePath);
					if(bitmap!=null){
						// The bitmap may be at most the screen size minus 100dp on each axis.
						int bmWidth = Util.getDeviceWidth(context) - Util.dip2px(100, context);
						int bmHeight = Util.getDeviceHeight(context) - Util.dip2px(100, context);
						// Each pass scales by 0.8 until both sides fit. For example, width 2000
						// with a limit of 800 goes 1600, 1280, 1024, 819, then about 655.
						while(bitmap.getWidth() > bmWidth || bitmap.getHeight() > bmHeight){   
							bitmap = smallBitmap(bitmap);
				        }
						ImageSpan span = new ImageSpan(context, bitmap);
						sb.setSpan(span, 0, filePath.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						return sb;
					}else{
						setDefaultPic(sb, filePath);
					}
				}else{
					setDefaultPic(sb, filePath);
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
				setDefaultPic(sb, filePath);
			}
		}
		return sb;
	}
	
    /***
     * @说明  将图片缩小为原来的0.8倍
     * @param bitmap
     * @return
     */
    private static Bitmap smallBitmap(Bitmap bitmap){
        //创建操作图片用的matrix对象
        Matrix matrix = new Matrix();

        //缩放
        float sx = 0.8f;
        float sy = 0.8f;

        //设置缩放系数
        matrix.postScale(sx, sy);

        // createBitmap with a scaling matrix makes a new bitmap, filtered because the last
        // argument is true. The cached original stays full size, so every bind repeats the
        // shrinking.
        Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),matrix,true);
        return resizeBmp;
    }

	/**
	 * 设置默认的图片
	 * @param sb
	 * @param filePath
	 */
	private void setDefaultPic(SpannableStringBuilder sb, String filePath) {
		ImageSpan span = new ImageSpan(context,
				R.drawable.placeholder);
		// The placeholder drawable covers the whole path text, just like a real image span.
		sb.setSpan(span , 0, filePath.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	}

	/**
	 * 设置图片的长度与宽度
	 * @param bitmap bitmap对象
	 */
	private Bitmap setPicWidthAndHeight(Bitmap bitmap) {
		// Width and height are clamped one at a time, each keeping the other side's current size,
		// so the aspect ratio can change.
		int bmWidth = Util.getDeviceWidth(context) - Util.dip2px(150, context);
		int bmHeight = Util.getDeviceHeight(context) - Util.dip2px(150, context);
		if (bitmap.getWidth() > bmWidth) {
			bitmap = BitmapUtil.zoomBitmap(bitmap, bmWidth,bitmap.getHeight());
		}
		if (bitmap.getHeight() > bmHeight) {
			bitmap = BitmapUtil.zoomBitmap(bitmap, bitmap.getWidth(), bmHeight);
		}
		return bitmap;
	}
	
	/**
	 * 根据图片路径加入缓存
	 * @param path
	 */
	private void addBitmapToCache(String path) {
		// 强引用的Bitmap对象
		Bitmap bitmap =BitmapUtil.resizeImg(path);
		// 软引用的Bitmap对象
		SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
		// 添加该对象到Map中使其缓存
		imageCache.put(path, softBitmap);
	}

	/***
	 * 通过图片的路径获取bitmap的方法
	 * @param path
	 * @return
	 */
	public Bitmap getBitmapByPath(String path) {
		// 从缓存中取软引用的Bitmap对象
		SoftReference<Bitmap> softBitmap = imageCache.get(path);
		// On a cache miss, the image is loaded through BitmapUtil.resizeImg and stored before it
		// is read.
		if(softBitmap ==null){
			addBitmapToCache(path);
			softBitmap = imageCache.get(path);
		}
		// 判断是否存在软引用
		Bitmap bitmap = softBitmap.get();
		// A cleared soft reference means the GC reclaimed the bitmap, so it is decoded and cached
		// again. A null here makes handler fall back to the placeholder.
		if (bitmap == null) {
			//缓存中没有，则重新缓存
			addBitmapToCache(path);
			softBitmap = imageCache.get(path);
			bitmap = softBitmap.get();
		}
		return bitmap;
	}

    /**
     * 图片来源内容信息
     */
	final Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            	// Each img source must be a numeric resource id. Anything else makes
            	// Integer.parseInt throw NumberFormatException.
            	int rId = Integer.parseInt(source);
            	Drawable d =context.getResources().getDrawable(rId);
            	// Drawables returned to Html.fromHtml need bounds to be drawn, so they get their
            	// intrinsic size.
            	d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            	return d;
        }
    };

	/**
	 * Holds the row's views, looked up once in getView and reused through the view tag.
	 */
	class ViewHolder {
		ViewGroup fromContainer;
		ViewGroup toContainer;
		TextView fromContent;
		TextView toContent;
		ImageView fromIcon;
		ImageView toIcon;
		ImageView fromContentImage;
		ImageView chatFromPerson;
		ImageView chatToPerson;
		TextView time;
		TextView contactName;//第三方名称
		ProgressBar pbar;//进度条
		TextView attachStatus;//附件的状态
	}

}
