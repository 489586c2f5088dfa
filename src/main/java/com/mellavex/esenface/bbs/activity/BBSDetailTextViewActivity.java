/*
 * Shows one forum topic with its replies in a list, and lets the user reply with text, emoticons
 * and up to six photos, and open or download attachments. onCreate binds the views and builds the
 * list and photo grid adapters. initData then starts BBSDetailHelper work on background threads
 * that report back through the single handler. Its messages update topicContent and imgreplyList
 * and call reloadListView, which rebuilds replyList with the topic as its last element. Replies go
 * through postHandler, which uploads any photos first and posts the reply on FINISH_UPLOAD_IMG.
 * imageItemList, selectedImgList and imgList are shared by the grid, the upload helper and the
 * handler, so their indices must stay aligned.
 */
package com.mellavex.esenface.bbs.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellavex.esenface.BaseActivity;
import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.R;
import com.mellavex.esenface.bbs.bean.AttachmentFile;
import com.mellavex.esenface.bbs.bean.BBSTopic;
import com.mellavex.esenface.bbs.bean.Reply;
import com.mellavex.esenface.bbs.dao.TopicDao;
import com.mellavex.esenface.bbs.util.BBSDetailHelper;
import com.mellavex.esenface.bbs.view.ShowImageDialog;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.log.ResourceHelper;
import com.mellavex.esenface.util.ExpressionHelper;
import com.mellavex.esenface.util.ExpressionUtil;
import com.mellavex.esenface.util.adapter.GridViewAdapter;
import com.mellavex.esenface.util.adapter.ListViewAdapter;
import com.mellavex.esenface.util.bean.ImageItem;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.BitmapUtil;
import com.mellavex.esenface.util.util.FileUtil;
import com.mellavex.esenface.util.util.NoDoubleItemClickListener;
import com.mellavex.esenface.util.util.PostImgsUtil;
import com.mellavex.esenface.util.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xml.sax.XMLReader;

/**
 * Helper threads are given handler and send their results to it as messages. Because handler is
 * created with the activity on the main thread, the list fields it changes are updated on that
 * thread.
 */
public class BBSDetailTextViewActivity extends BaseActivity { 
	private Context context;
	private String topicId;
	private EditText replyEdit;

	private ListView contentLv; 
	private ListViewAdapter contentLvAdapter;
	private BBSTopic bbstopic;
	private RelativeLayout emotionLayout,picRelativeLayout;   /*表情,图片布局容器*/
	private Button downloadBtn;

	private String topicContent,replyContent;//topicContent是帖子内容，replyContent是回帖内容
	/**
	 * Rows for contentLv: the reply objects, then one Reply holding the topic body, which
	 * reloadListView appends last. The adapter shows that last element at row 0.
	 */
	private List<Object> replyList = new ArrayList<Object>();//ListView展示的列表
	/**
	 * Replies delivered in the REFRESH_LISTVIEW bundle. Each such message replaces the list rather
	 * than merging into it, and the list is passed back into new helpers.
	 */
	private List<Reply> imgreplyList = new ArrayList<Reply>();
	/**
	 * Set by initShowAttachmentList; oklistener indexes it with fileIndex.
	 */
	private List<AttachmentFile> topicAttachList;

	private PopupWindow popupWindow;
	private View mPopupWindowView;  /*附件下载popupwindow*/
	/**
	 * Position of the attachment chosen in the popup, kept until the confirm dialog's oklistener
	 * reads it.
	 */
	private int fileIndex;

	/**
	 * onActivityResult sets imagePath and onResume consumes it once. photoName must survive from
	 * the camera launch to saveCamera so the same path can be rebuilt.
	 */
	private String imagePath,photoName;
	private GridView picGridView;
	private GridViewAdapter gridAdapter;
	/**
	 * Grid items: index 0 is the gallery tile, 1 is the camera tile, and 2 onward are attached
	 * photos.
	 */
	private List<Object> imageItemList;
	/**
	 * Holds grid positions as decimal strings, so removals in dialog must renumber the entries
	 * above the removed one.
	 */
	private List<String> selectedImgList = new ArrayList<String>();/*表示图片是否被选中*/ 
	/**
	 * Passed to the upload helper together with the selections; on FINISH_UPLOAD_IMG its entries
	 * are appended to the reply text.
	 */
	private List<String> imgList = new ArrayList<String>(); /*上传到服务器的图片名字*/

	/**
	 * Pixel heights recorded by the one-shot layout listeners in adjustUIHeight; each stays 0
	 * until measured.
	 */
	private int headerHeight = 0 , titleHeight = 0, footHeight = 0;
	/**
	 * postHandler sets this to false so the reload after a reply scrolls the list to its last row.
	 */
	private boolean isListViewSetFromTop = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Starts a log entry for this screen. initData adds the topic details to it and onDestroy
		// writes it to the table.
		LogUtil.addLogItemToMap(LogUtil.ES_BBS_DETAIL,"打开帖子");
		// The no-title feature has to be requested before setContentView, so this call comes
		// before the layout is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbs_detail_textview);
		EsenApplication.getInstance().addActivity(this);
		context = this;

		// The topic bean arrives as an extra under bbsdetail; initUI reads its name, author and
		// time directly.
		bbstopic = (BBSTopic) getIntent().getExtras().get("bbsdetail");
		// initUI runs first because it binds contentLv, picGridView and the panels that the next
		// two methods and later handler messages use.
		initUI(bbstopic);
		initContentListView();  	
		initHide();
		// Runs last so that the handler messages it triggers find the list and grid already set
		// up.
		initData(bbstopic);
	}


	/**
	 * Records the topic id and log details, then loads content. Online, it asks the server on a
	 * helper thread; the results come back to handler, where GET_DETAIL_FINISH starts loading
	 * replies. Offline, it reads the stored topic content and starts the image runnable with the
	 * current imgreplyList. A null topic leaves topicId null for both paths.
	 */
	private void initData(BBSTopic bbstopic) {
		if (bbstopic != null) {
			topicId = bbstopic.getTopicId();
			LogUtil.updateLogItemByOperId(true, LogUtil.ES_BBS_DETAIL, 
					ResourceHelper.getTopicResourceId(bbstopic.getGroupid(),topicId),bbstopic.getName());
		}
		if (Constants.isNetConnect) {
			BBSDetailHelper bdHelper = new BBSDetailHelper(handler);
			bdHelper.getTopicDetailFromServerWithThread(topicId);
		} else {
			topicContent = BBSDetailHelper.getTopicContent(topicId);
			BBSDetailHelper helper = new BBSDetailHelper(topicId,handler,topicContent,imgreplyList);
			new Thread(helper.getImgRunnable()).start();
		}
	}


	/*加载帖文中的图片*/
	final Html.ImageGetter imageGetter = new Html.ImageGetter() {
		// Resolves the src of each img tag to a Drawable. Sources containing bbs.do get the
		// placeholder at its own size, and sources containing storage are loaded from that local
		// path and resized. Any other non-empty source is parsed as a drawable resource id; a
		// failure there is logged and returns null. Empty sources also return null.
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			if (!Util.isNullOrEmpty(source) && source.contains("bbs.do")) {
				drawable = context.getResources().getDrawable(R.drawable.placeholder);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());	
			} else if (!Util.isNullOrEmpty(source) && source.contains("storage") ) {//获取本地图片
				drawable = BBSDetailHelper.getBitmapByPath(source);
				if (drawable != null) {
					int w = drawable.getIntrinsicWidth();
					int h = drawable.getIntrinsicHeight();
					// Target width for narrow images. Example: with a device width of 1080 and the
					// two dip2px calls giving 600 and 540, a 300x200 image becomes 540x360. An
					// 800x600 image is over the 480 threshold and keeps its size.
					int width = Util.getDeviceWidth(context) - Util.dip2px(180, context);
					/*图片较宽时保持原大小，否则按比例放大*/
					if (w > Util.getDeviceWidth(context) - Util.dip2px(200, context)) {
						drawable.setBounds(0, 0, w, h);
					} else {
						// A zero width would break the height division, so such images get empty
						// bounds.
						if(w>0){ 
							drawable.setBounds(0, 0, width, width*h/w);
						}else{
							drawable.setBounds(0, 0, 0, 0);
						}
					}
				}
			//加载表情图
			} else if (!Util.isNullOrEmpty(source)) { 
				try {
					int rId=Integer.parseInt(source);
					drawable = getResources().getDrawable(rId);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
				}
			}
			return drawable;
		};
	};

	/*自定义内容TextView的处理html标签的类*/
	public class ImgHandler implements Html.TagHandler {
		private Context mContext;
		public ImgHandler(Context context) {
			this.mContext = context;
		}

		@Override
		public void handleTag(boolean opening, String tag, Editable output,XMLReader xmlReader) {
			// For an img tag, lays a ClickableImage over the last character of output, where the
			// image's ImageSpan sits, using that span's source as the URL.
			if (tag.toLowerCase(Locale.getDefault()).equals("img")) {
				int len = output.length();
				ImageSpan[] images = output.getSpans(len - 1, len,ImageSpan.class);
				String imgURL = images[0].getSource();
				output.setSpan(new ClickableImage(mContext, imgURL), len - 1, len,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		/*自定义的可点击图片ImageSpan*/
		private class ClickableImage extends ClickableSpan {
			/**
			 * Opens a full-width ShowImageDialog for the tapped image, but only for local sources
			 * containing storage; taps on other images do nothing.
			 */
			private String url;
			private Context context;

			public ClickableImage(Context context, String url) {
				this.context = context;
				this.url = url;
			}

			/*图片的点击事件*/
			public void onClick(View widget) {
				if (url.contains("storage") ) {
					ShowImageDialog dialog = new ShowImageDialog(context,url);
					dialog.show();

					WindowManager windowManager = getWindowManager();
					Display display = windowManager.getDefaultDisplay();
					WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
					lp.width = display.getWidth();
					dialog.getWindow().setAttributes(lp);

					// The dialog can be cancelled by key, but not by touches outside it.
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(false);
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_UNKNOWN && event.getRepeatCount() == 0) {
								dialog.dismiss();
								return true;
							}
							return false;
						}
					});
				}
			}
		}
	}


	/*为内容中的每个ImageSpan加上可点击的ClickableImage*/
	private Spanned makeImagesClickable(Spanned spanned, ImgHandler handler) {
		// Copies the parsed HTML and lays a ClickableImage over the range of every ImageSpan, so
		// tapping an image in a TextView with LinkMovementMethod runs its onClick. ClickableImage
		// is an inner class of ImgHandler, so it is created through handler.
		SpannableStringBuilder ssb = new SpannableStringBuilder(spanned);
		for (ImageSpan image : ssb.getSpans(0, ssb.length(), ImageSpan.class)) {
			ssb.setSpan(handler.new ClickableImage(context, image.getSource()), ssb.getSpanStart(image),
					ssb.getSpanEnd(image), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ssb;
	}

	/*自定义内容TextView的ListView展示区域*/
	@SuppressLint("ClickableViewAccessibility")
	private void initContentListView() { 
		final ImgHandler imgHandler = new ImgHandler(context);
		contentLvAdapter = new ListViewAdapter(context,replyList);
		contentLv.setAdapter(contentLvAdapter);
		contentLvAdapter.setListItemView(new ListViewAdapter.ListItemView() {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent,
					final List<Object> list, LayoutInflater layoutInflater) {
				View view = null;
				if (layoutInflater != null) {
					view = layoutInflater.inflate(R.layout.bbs_detail_textview_lv_item, null);
					TextView name = (TextView) view.findViewById(R.id.bname);
					TextView time = (TextView) view.findViewById(R.id.btime);
					TextView number = (TextView) view.findViewById(R.id.bnumber);
					TextView content = (TextView) view.findViewById(R.id.bcontent);
					content.setClickable(true);
					content.setMovementMethod(LinkMovementMethod.getInstance());
					TextView attach = (TextView) view.findViewById(R.id.battach);
					try{
						if (position == 0) { 
							RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.rl_bbs_item);
							rl.removeAllViews();
							TextView tv = new TextView(context);
							tv.setTextSize(16);
							tv.setPadding(40, 0, 40, 0);
							tv.setClickable(true);
							tv.setMovementMethod(LinkMovementMethod.getInstance());
							/*每次获取最后一个元素，就是帖文内容Reply*/ 	
							String txt = ((Reply) replyList.get(list.size() - 1)).getReplycontent();
							if(!Util.isNullOrEmpty(txt)){
								// Adds a line break after every self-closing tag such as img, so
								// the text after an image starts on a new line.
								txt = txt.replaceAll("/>", "/><br/>");
								// Emoticon codes are turned into HTML first; the result is then
								// parsed with imageGetter and made clickable.
								tv.setText(makeImagesClickable(Html.fromHtml(ExpressionUtil.getExpressonHtml(context,txt), imageGetter, imgHandler), imgHandler));
							}
							rl.addView(tv);
						}else{
							if (replyList.size() != 0) {
								contentLv.setDividerHeight(0);
								Reply reply = (Reply) replyList.get(position - 1);
								time.setText(reply.getCreatetime());
								name.setText(reply.getAuthorname());
								String txt = reply.getReplycontent().replaceAll("/>", "/><br/>");
								content.setText(makeImagesClickable(Html.fromHtml(ExpressionUtil.getExpressonHtml(context,txt), imageGetter, imgHandler), imgHandler));
								// The attachment field is HTML whose links carry comma-separated
								// fields. When it holds any URLSpan, the text is rebuilt so those
								// links call attachOnClick instead of opening a URL.
								attach.setText(Html.fromHtml(reply.getAttachment()));
								attach.setClickable(true);
								attach.setMovementMethod(LinkMovementMethod.getInstance());
								CharSequence text = attach.getText();
								if (text instanceof Spannable) {
									int end = text.length();
									Spannable sp = (Spannable) attach.getText();
									URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
									if(urls.length!=0){
										SpannableStringBuilder style=getSpannableStringBuilder(text, urls, sp);
										attach.setText(style);
									}
								}
								number.setText(position + "楼");
							}
						}
					}catch(OutOfMemoryError e){
						e.printStackTrace();
						LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
					}
				}
				return view;
			}
		});	
		contentLvAdapter.notifyDataSetChanged();
	}


	/*获取附件点击事件的封装类*/
	protected SpannableStringBuilder getSpannableStringBuilder(CharSequence text,URLSpan[] urls, Spannable sp) {
		// Rebuilds text with each URLSpan replaced by a MyURLSpan. clearSpans drops the copied
		// spans so only MyURLSpan handles clicks, and the ranges are read from the original sp.
		// Each URL must split on commas into at least three fields: a URL of a,b,c gives params a,
		// b and c, while fewer fields throw ArrayIndexOutOfBoundsException.
		SpannableStringBuilder style=new SpannableStringBuilder(text);
		style.clearSpans();
		for(URLSpan url:urls){
			String[] params = url.getURL().toString().split(","); 
			MyURLSpan myURLSpan = new MyURLSpan(params[0], params[1],params[2]);
			style.setSpan(myURLSpan,sp.getSpanStart(url),sp.getSpanEnd(url),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return style;
	}

	/**
	 * Click span for one attachment link. Its three strings come from the link's comma-separated
	 * URL and are passed in their stored order to attachOnClick.
	 */
	class MyURLSpan extends ClickableSpan{
		private String attachmentid;
		private String fileName;
		private String flag;

		MyURLSpan(String attachmentid,String fileName,String flag){
			this.attachmentid=attachmentid;
			this.fileName=fileName;
			this.flag=flag;
		}
		@Override
		public void onClick(View widget) {
			attachOnClick(attachmentid,fileName,flag);
		}
	}

	/*用图片布局容器GridView现实图片*/
	private void initHide() {
		// Seeds the grid with the two fixed tiles, gallery then camera. The grid callbacks and
		// postHandler depend on these being at positions 0 and 1.
		imageItemList = new ArrayList<Object>();
		ImageItem aimg = new ImageItem();
		aimg.setImageItem(R.drawable.icon_add);
		imageItemList.add(aimg);
		ImageItem cimg = new ImageItem();
		cimg.setImageItem(R.drawable.icon_camera);
		imageItemList.add(cimg);
		initGridAdapter();  /*初始化GridView的Adapter*/
	}


	/**
	 * Builds the photo grid. Tiles 0 and 1 show their icon with no check button. Each later tile
	 * decodes its photo, shows as checked if its position is in selectedImgList, and toggles that
	 * state on touch.
	 */
	private void initGridAdapter() {
		gridAdapter = new GridViewAdapter(context,imageItemList);
		gridAdapter.setGridItemView(new GridViewAdapter.GridItemView() {
			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent, List<Object> list, LayoutInflater layoutInflater) {
				View view = null;
				if (layoutInflater != null) {
					view = layoutInflater.inflate(R.layout.page_bbs_griditem_addpic, null);
					ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);
					final ImageButton btn = (ImageButton) view.findViewById(R.id.check);	
					final String index = Integer.toString(position);
					// Tile width for four columns after a 15dp allowance; it depends on the parent
					// already having a width.
					int itemW = (parent.getWidth() - Util.dip2px(15, context))/4;

					ImageItem img = (ImageItem) list.get(position);
					if (position == 0 || position == 1) {
						btn.setVisibility(View.GONE);
						imageView.setBackgroundResource(img.getImageItem());
					} else {
						imageView.setImageBitmap(BitmapUtil.decodeFileBmp(img.getImagePath()));
						imageView.setLayoutParams(new RelativeLayout.LayoutParams(itemW,itemW));
						if (selectedImgList.contains(index)) {
							btn.setImageResource(R.drawable.icon_check_mini);
						} else {
							btn.setImageResource(R.drawable.icon_no_choice);
						}
						// Returning false lets the grid still receive the touch for its click and
						// long-click listeners.
						view.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (selectedImgList.contains(index)) {
									btn.setImageResource(R.drawable.icon_no_choice);
									selectedImgList.remove(index);
								} else {
									btn.setImageResource(R.drawable.icon_check_mini);
									selectedImgList.add(index);
								}
								return false;
							}
						});
					}
					view.setLayoutParams(new AbsListView.LayoutParams(itemW,Util.dip2px(80, context)));
				}
				return view;
			}
		});
		picGridView.setNumColumns(4);
		picGridView.setGravity(Gravity.CENTER);
		picGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		picGridView.setAdapter(gridAdapter);

		picGridView.setOnItemClickListener(picGridClicklistener);
		picGridView.setOnItemLongClickListener(deleteLongClickListener);
	}
	/*GridView的点击添加图片的点击事件*/
	NoDoubleItemClickListener picGridClicklistener = new NoDoubleItemClickListener() {
		@Override
		public void onNoDoubleItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Eight items means the two tiles plus six photos, which is the limit; at that point
			// both tiles only show the toast. Tile 0 picks from the gallery and tile 1 opens the
			// camera; photo tiles do nothing here.
			if (imageItemList.size() == 8 && (position == 0 || position == 1)) {
				Util.showToast(context, "图片数6张已满");
			} else if (position == 0) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_PICK);
				intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, BBSDetailHelper.IMAGE_OPEN);
			} else if (position == 1) {
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// The name is kept in photoName so saveCamera can rebuild the same path when
					// the camera returns. The loop below retries until the name is non-empty.
					photoName = PostImgsUtil.getImgName();
					File dir = new File(PostImgsUtil.PHOTO_FILE);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					while (photoName.equals("")) {
						photoName = PostImgsUtil.getImgName();
					}
					File f = new File(dir, photoName);
					Uri uri = Uri.fromFile(f);
					intent.putExtra("orientation", 0);
					// EXTRA_OUTPUT makes the camera app write the full image to this file instead
					// of returning it in the result.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					intent.putExtra("picPath", f.getAbsolutePath());
					startActivityForResult(intent, BBSDetailHelper.CAMERA_OPEN);
				} else {
					Util.showToast(context, "请检查SD卡");
				}
			}
		};
	};

	/*GridView的长按添加图片的长按事件*/
	AdapterView.OnItemLongClickListener deleteLongClickListener = new AdapterView.OnItemLongClickListener() {
		// Long-pressing a photo tile asks whether to remove it; the fixed tiles ignore long
		// presses. Returning false leaves the press unconsumed.
		@Override
		public boolean onItemLongClick(final AdapterView<?> parent, View view,final int position, long id) {
			if (position == 0 || position == 1) {
				return false;
			} else {
				dialog(position);
				return false;
			}
		}
	};

	/**
	 * On confirm, removes the grid item and renumbers selectedImgList so it still matches the
	 * positions. The removed index is dropped and every index above it drops by one. Example:
	 * selections 2, 4 and 5 with position 3 removed become 2, 3 and 4.
	 */
	protected void dialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("确认移除已添加图片吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				imageItemList.remove(position);
				if (selectedImgList.contains(Integer.toString(position))) {
					selectedImgList.remove(Integer.toString(position));
				}
				for (int i = 0; i < selectedImgList.size(); i++) {
					int index = Integer.parseInt(selectedImgList.get(i));
					if (index > position) {
						selectedImgList.set(i, Integer.toString(index - 1));
					}
				}
				gridAdapter.notifyDataSetChanged();
			}
		});
		builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/*标题相关的控件*/
	@SuppressLint("ClickableViewAccessibility")
	private void initUI(BBSTopic bbstopic) {
		// Fills the header from the topic, binds the widgets and sets up touch handling. The three
		// layouts are measured after layout to size contentLv. Touching the list or the reply box
		// hides the emoticon and photo panels.
		TextView txt_title = (TextView) findViewById(R.id.a_title);
		txt_title.setText(Html.fromHtml(bbstopic.getName()));
		TextView txt_author = (TextView) findViewById(R.id.a_name);
		txt_author.setText(bbstopic.getAuthorname());
		TextView txt_createtime = (TextView) findViewById(R.id.date);
		txt_createtime.setText("发表于" + bbstopic.getCreatetime());
		/*去获取附件列表，弹出附件下载window*/
		downloadBtn = (Button) findViewById(R.id.download); 		

		/*RelativeLayout动态调整高度*/
		RelativeLayout rl_header = (RelativeLayout) findViewById(R.id.header);
		RelativeLayout rl_title = (RelativeLayout) findViewById(R.id.layout_title);
		RelativeLayout rl_foot = (RelativeLayout) findViewById(R.id.foot);
		adjustUIHeight(rl_title, rl_header, rl_foot);

		replyEdit = (EditText) findViewById(R.id.etxt_msg);
		emotionLayout = (RelativeLayout) findViewById(R.id.in_emotion);
		ExpressionHelper ehelper = new ExpressionHelper(context);
		ehelper.initEmotionLayout(emotionLayout,replyEdit);

		contentLv = (ListView) findViewById(R.id.lv_bbs); 
		// Returning false keeps normal scrolling, while any touch on the list closes both panels.
		// picRelativeLayout is bound just below, before any touch can arrive.
		contentLv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				picRelativeLayout.setVisibility(View.GONE);
				emotionLayout.setVisibility(View.GONE);
				return false;
			}
		});

		picRelativeLayout = (RelativeLayout) findViewById(R.id.rl_pic);
		picGridView = (GridView) findViewById(R.id.grid_img);
		replyEdit.setOnTouchListener(new View.OnTouchListener() { 
			@SuppressWarnings("static-access") 
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) replyEdit
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				// Panels are hidden only when the keyboard request succeeds, so a panel stays open
				// if the keyboard is not shown.
				boolean bool = imm.showSoftInput(v,
						imm.SHOW_FORCED);
				if(bool){
					emotionLayout.setVisibility(View.GONE);
					picRelativeLayout.setVisibility(View.GONE); 
				}
				return false;
			}
		});
		// Caps the reply text at Constants.MAX_REPLYCOUNT using the watcher from Util.
		replyEdit.addTextChangedListener(Util.setMaxEditCount(replyEdit, Constants.MAX_REPLYCOUNT, context));
	}

	/*加载附件列表,弹出PopupWindow形式*/ 
	private void initShowAttachmentList() {
		// Runs on HAS_ATTACHMENT. Loads the topic's attachments through TopicDao, shows the
		// download button when there are any, and builds the popup listing their file names. A tap
		// opens an existing local copy, offers a download when online, or shows the offline toast;
		// fileIndex carries the choice to oklistener. The popup is created only here, so
		// downLoadHandler depends on this having run.
		TopicDao tdao = new TopicDao();
		topicAttachList = tdao.getTopicAttachmentList(topicId);

		if (topicAttachList.size() > 0) {
			downloadBtn.setVisibility(View.VISIBLE);
		}

		mPopupWindowView = LayoutInflater.from(context).inflate(R.layout.attachments_download_view, null);
		popupWindow = new PopupWindow(mPopupWindowView,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ListView lv_cateList = (ListView) mPopupWindowView.findViewById(R.id.cate_list);

		/*设置popupwindow选项*/
		final List<String> attachNameList = new ArrayList<String>();
		for (int i = 0; i < topicAttachList.size(); i++) {
			attachNameList.add(topicAttachList.get(i).getFilename());
		}
		String[] arr = attachNameList.toArray(new String[attachNameList.size()]);
		ArrayAdapter<String> cateListAdapter = new ArrayAdapter<String>(context,
				R.layout.popmenu_item, arr);
		lv_cateList.setAdapter(cateListAdapter);
		lv_cateList.setDivider(new ColorDrawable(Color.parseColor("#a0d5c1")));
		lv_cateList.setDividerHeight(1);
		lv_cateList.setOnItemClickListener(new NoDoubleItemClickListener() {
			@Override
			public void onNoDoubleItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// A name that resolves outside the bbsfiles directory yields null, and the popup
				// just closes.
				File af = getAttachmentFile(attachNameList.get(position));
				if (af == null) {
					popupWindow.dismiss();
					return;
				}
				if (af.exists()) { 
					FileUtil.openFile(context, af);
				} else {
					if (Constants.isNetConnect){
						fileIndex = position;
						Util.showAlertDialog(context, "", "文件未下载，需要下载吗？", oklistener);
					}
					else {
						Util.showToast(context, Constants.CONNECT_NET);
					}
				}
				popupWindow.dismiss();
			}
		});

		/*设置popupwindow属性*/
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// PopupWindow needs a background drawable to dismiss on outside touches and on back.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.update();
	}

	/*附件在本地bbsfiles目录下的文件，文件名指向目录之外时返回null*/
	private File getAttachmentFile(String filename) {
		// Builds the path under external storage, rootDir and bbsfiles, and returns it only if its
		// canonical form lies inside that directory. Example: a.pdf resolves inside and is
		// returned, while ../x.pdf resolves to the parent and gives null. Adding the separator to
		// base stops a sibling such as bbsfiles2 from passing the prefix test. An IOException
		// while resolving also gives null.
		File dir = new File(Environment.getExternalStorageDirectory()
				+ File.separator + FileUtil.rootDir
				+ File.separator + "bbsfiles");
		File af = new File(dir.getPath() + File.separator + filename);
		try {
			String base = dir.getCanonicalPath() + File.separator;
			if (!af.getCanonicalPath().startsWith(base)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return af;
	}

	/*调整布局*/
	private void adjustUIHeight(final RelativeLayout rl_title,
			final RelativeLayout rl_header, final RelativeLayout rl_foot) {
		// Each listener removes itself on the first layout and records one height. The foot
		// listener then sets contentLv to the device height minus all three, using whatever header
		// and title heights exist by then; one not yet measured counts as 0. Example: a device
		// height of 1920 with header 150, title 120 and foot 130 gives a list height of 1520.
		ViewTreeObserver vto_header = rl_header.getViewTreeObserver();
		ViewTreeObserver vto_title = rl_title.getViewTreeObserver();
		ViewTreeObserver vto_foot = rl_foot.getViewTreeObserver();

		vto_header.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				rl_header.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				headerHeight = rl_header.getHeight();
			}
		});

		vto_title.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				rl_title.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				titleHeight = rl_title.getHeight();
			}
		});
		vto_foot.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				rl_foot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				footHeight = rl_foot.getHeight();
				int dh = Util.getDeviceHeight(BBSDetailTextViewActivity.this);
				Util.setViewHeight(contentLv,
						dh - (footHeight + titleHeight + headerHeight));
			}
		});
	}

	/*列表的刷新*/
	private void reloadListView() {
		// Rebuilds replyList from imgreplyList and appends a Reply holding topicContent, which row
		// 0 of the adapter reads. An empty topic still adds a Reply with no content, so the topic
		// element is always last. After a reply has been posted, the list jumps to its last row.
		replyList.clear();
		if (imgreplyList != null){
			for (int i = 0; i < imgreplyList.size(); i++) {
				replyList.add(imgreplyList.get(i));
			}
		}	
		Reply topic = new Reply();
		if (!Util.isNullOrEmpty(topicContent)) { 
			topic.setReplycontent(topicContent);
		}
		replyList.add(topic);
		contentLvAdapter.notifyDataSetChanged(); 
		if (!isListViewSetFromTop)
			contentLv.setSelection(replyList.size() - 1);
	}
	/**
	 * Confirms a popup download: shows progress and downloads topicAttachList at fileIndex on a
	 * new thread. The FINISH_DOWNLOAD case in handler dismisses the progress.
	 */
	DialogInterface.OnClickListener oklistener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Util.showProgressDialog(BBSDetailTextViewActivity.this, "", "正在下载，请等待");
			AttachmentFile attach = topicAttachList.get(fileIndex);   
			BBSDetailHelper helper = new BBSDetailHelper(attach,handler);
			Thread thread = new Thread(helper.getDownLoadAttachRunnable());
			thread.start();
		}
	};
	/**
	 * Handles an attachment link in a reply. The work is posted to handler, so it runs on the main
	 * thread after the click. A path outside bbsfiles does nothing, and an existing file is opened
	 * and the list reloaded. Otherwise, when online, a dialog offers the download, and cancel also
	 * reloads the list; offline, a toast is shown. The download builds an AttachmentFile from
	 * filename and attachmentid in that order.
	 */
	public void attachOnClick(final String filename, final String attachmentid, final String flag) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				File af = getAttachmentFile(filename);
				if (af == null) {
					return;
				}
				if (af.exists()) { 
					FileUtil.openFile(context, af);
					handler.sendEmptyMessage(BBSDetailHelper.REFRESH_LISTVIEW_ACTIVITY); 						
				} else {
					if (Constants.isNetConnect) { 
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage("文件未下载，需要下载吗？");
						builder.setTitle("下载");
						builder.setPositiveButton("确认",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Util.showProgressDialog(BBSDetailTextViewActivity.this, "", "正在下载，请等待");
										AttachmentFile attach = new AttachmentFile(filename,attachmentid);
										BBSDetailHelper helper = new BBSDetailHelper(attach,handler);
										Thread thread = new Thread(helper.getDownLoadAttachRunnable());
										thread.start();
									}
								});
						builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								handler.sendEmptyMessage(BBSDetailHelper.REFRESH_LISTVIEW_ACTIVITY);
							}
						});
						builder.create().show();
					} else {
						Util.showToast(context, Constants.CONNECT_NET);
					}
				}
			}
		});	
	}
	/**
	 * Main-thread receiver for every helper message. Several cases start another helper thread
	 * whose results come back here; for example, GET_DETAIL_FINISH stores the content and starts
	 * loading replies.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BBSDetailHelper.REFRESH_LISTVIEW:
				// The reply count is read from the stored topic only while the field is still
				// empty, so a count set by UPDATE_REPLY_COUNT is kept.
				TextView txt_repcount = (TextView) findViewById(R.id.msg);
				if (txt_repcount != null && Util.isNullOrEmpty(txt_repcount.getText().toString())) {
					TopicDao tdao = new TopicDao();
					BBSTopic topic = tdao.getTopicById(topicId);
					if (topic != null) {
						txt_repcount.setText(topic.getReplycount());
					}

				}
				Bundle bundle = msg.getData();
				// The bundle replaces both the topic text and imgreplyList before the list is
				// rebuilt.
				topicContent = bundle.getString("bbscontent");
				imgreplyList = bundle.getParcelableArrayList("imgreplyList");
				reloadListView();         	
				break;
			case BBSDetailHelper.FINISH_DOWNLOAD:
				Util.dismissProgressDialog();
				Util.showToast(BBSDetailTextViewActivity.this, "下载完成");
				// After a download the topic content is read again and replies are reloaded, so
				// the list is rebuilt from fresh content.
				topicContent = BBSDetailHelper.getTopicContent(topicId);
				BBSDetailHelper bdHelper = new BBSDetailHelper(topicId,
						handler, topicContent, imgreplyList);
				Thread bdThread = new Thread(bdHelper.getReplyRunnable());
				bdThread.start();
				break;
			case BBSDetailHelper.SUCCESS_REPLY:
				Util.showToast(BBSDetailTextViewActivity.this, "发表成功");

				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				if (imm != null){
					imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),0);

				}
				replyEdit.setText("");

				topicContent = BBSDetailHelper.getTopicContent(topicId);
				BBSDetailHelper helper = new BBSDetailHelper(topicId,
						handler, topicContent, imgreplyList);
				Thread thread = new Thread(helper.getReplyRunnable());
				thread.start();
				// Adds a reply log item, attaches the topic details and writes it to the table, in
				// that order.
				LogUtil.addLogItemToMap(LogUtil.ES_BBS_REPLY, "回帖", "回帖成功");
				LogUtil.updateLogItemByOperId(true, LogUtil.ES_BBS_REPLY,
						ResourceHelper.getTopicResourceId(bbstopic.getGroupid(), topicId),bbstopic.getName());
				LogUtil.addLogItemToTable(LogUtil.ES_BBS_REPLY); 

				break;
			case BBSDetailHelper.FAIL_REPLY:
				Util.dismissProgressDialog();
				Util.showToast(BBSDetailTextViewActivity.this, "回复失败");
				// Same three logging steps as on success, with the failure text and a level
				// argument of 3.
				LogUtil.addLogItemToMap(LogUtil.ES_BBS_REPLY, "回帖", "回帖失败", "", 3);
				LogUtil.updateLogItemByOperId(true, LogUtil.ES_BBS_REPLY,
						ResourceHelper.getTopicResourceId(bbstopic.getGroupid(), topicId),bbstopic.getName());
				LogUtil.addLogItemToTable(LogUtil.ES_BBS_REPLY); 
				break;
			case BBSDetailHelper.BLANK_ERROR:
				Util.showToast(BBSDetailTextViewActivity.this, "请输入内容");
				break;
			case BBSDetailHelper.FINISH_UPLOAD_IMG:
				Util.dismissProgressDialog();
				picRelativeLayout.setVisibility(View.GONE);
				emotionLayout.setVisibility(View.GONE);
				// Removes every photo from index 2 up, going backward from the end so earlier
				// indices stay valid, until only the two tiles remain. The selections are cleared
				// along with them.
				int imgcount = imageItemList.size();
				for (int j = imgcount - 1; j > 1; j--) {
					imageItemList.remove(j);
				}
				selectedImgList.clear();
				// The posted reply is the typed text, then a <br>, then every entry of imgList
				// joined with no separator. Example: text hi with entries A and B gives hi<br>AB.
				replyContent = replyEdit.getText().toString();
				replyContent = replyContent + "<br>";
				for (int i = 0, count = imgList.size(); i < count; i++) {
					String img = imgList.get(i);
					replyContent += img;
				}
				BBSDetailHelper helper2 = new BBSDetailHelper(handler);
				Thread thread2 = new Thread(helper2.getPostReplyRunnable(topicId, replyContent));
				thread2.start();
				break;
			case BBSDetailHelper.UPDATE_REPLY_COUNT:
				Bundle b1 = msg.getData();
				String replyCount = b1.getString("replyCount");
				if (!Util.isNullOrEmpty(replyCount)) {
					TextView txt1 = (TextView) findViewById(R.id.msg);
					txt1.setText(replyCount);
				}
				break;
			case BBSDetailHelper.GET_DETAIL_FINISH:
				Bundle b = msg.getData();
				topicContent = b.getString("content");
				BBSDetailHelper helper1 = new BBSDetailHelper(topicId,
						handler, topicContent, imgreplyList);
				Thread thread1 = new Thread(helper1.getReplyRunnable());
				thread1.start();
				break;
			case BBSDetailHelper.GET_NO_TOPIC_DETAIL_DATA:
				Util.dismissProgressDialog();
				Util.showToast(context, "未获取到主题内容");
				break;
			case BBSDetailHelper.HAS_ATTACHMENT:
				initShowAttachmentList();
				break;
			case BBSDetailHelper.REFRESH_LISTVIEW_ACTIVITY:
				reloadListView();
				break;
			}
			super.handleMessage(msg);
		}
	};


	public void backHandler(View view) {
		this.onBackPressed();
	}  

	/*重写back键执行的方法*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press goes to onBackPressed and is consumed; repeats and other keys get the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			this.onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	/*点击下载弹出PopupWindow*/
	public void downLoadHandler(View view) {
		// Toggles the attachment popup under the download button, shifted 60dp to the left.
		// popupWindow stays null until initShowAttachmentList runs.
		if (!popupWindow.isShowing()) {
			popupWindow.showAsDropDown(downloadBtn, -Util.dip2px(60, context), 0);
		} else {
			popupWindow.dismiss();
		}
	}

	/*点击发表回复*/
	public void postHandler(View view) {  
		// Posts a reply when online. With only the two tiles in the grid, non-empty text is posted
		// directly. With any photo, the upload helper runs first and its FINISH_UPLOAD_IMG message
		// builds and posts the reply.
		isListViewSetFromTop = false;
		if (Constants.isNetConnect) {
			replyContent = replyEdit.getText().toString();
			if (imageItemList.size() == 2) {
				if (replyContent.equals("")) {
					Util.showToast(context, "请填写回复内容");
				} else {
					BBSDetailHelper helper = new BBSDetailHelper(handler);
					Thread thread = new Thread(helper.getPostReplyRunnable( topicId, replyContent));
					thread.start();
				}
			} else {
				Util.showProgressDialog(context, "", "正在上传图片，请等待");
				BBSDetailHelper helper = new BBSDetailHelper(imgList, selectedImgList,
						imageItemList, handler);
				Thread thread = new Thread(helper.getUploadPicRunnable());
				thread.start();
			}
		} else {
			Util.showToast(context, "sorry,您处于离线状态...");
		}
	}

	/*点击图片图标*/
	@SuppressWarnings("static-access")
	public void PicHandler(View view) {
		// Toggles the photo panel, closes the emoticon panel so only one panel shows, and hides
		// the keyboard.
		emotionLayout.setVisibility(View.GONE);
		if (picRelativeLayout.getVisibility() == View.VISIBLE) {
			picRelativeLayout.setVisibility(View.GONE);
		} else {
			picRelativeLayout.setVisibility(View.VISIBLE);
		}
		InputMethodManager imm = (InputMethodManager) replyEdit.getContext(). 
				getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(replyEdit.getWindowToken(), 0);	
	}

	/*点击表情图标*/
	@SuppressWarnings("static-access")
	public void selectExpressionHandler(View view) {
		// Same as PicHandler, with the roles of the two panels swapped.
		picRelativeLayout.setVisibility(View.GONE);
		if (emotionLayout.getVisibility() == View.VISIBLE) {
			emotionLayout.setVisibility(View.GONE);
		} else {
			emotionLayout.setVisibility(View.VISIBLE);
		}
		InputMethodManager imm = (InputMethodManager) replyEdit.getContext().
				getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(replyEdit.getWindowToken(), 0);	
	}

	/*拍照或者从相册选择返回到当前activity时的回调*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled. Each path only sets imagePath; onResume, which runs
		// after this when the activity returns, adds the photo to the grid.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case BBSDetailHelper.IMAGE_OPEN: 
				choosePic(data);
				break;
			case BBSDetailHelper.CAMERA_OPEN: 
				saveCamera(data);
				break;
			}
		}
	}

	/*从相册选取图片需要做的事*/
	private void choosePic(Intent data) {
		// Resolves the picked content URI to a file path through the DATA column. A URI with no
		// authority, or a null cursor, leaves imagePath unchanged.
		Uri uri = data.getData();
		if (!TextUtils.isEmpty(uri.getAuthority())) {
			Cursor cursor = getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null,
					null);
			if (null != cursor) {
				cursor.moveToFirst();
				imagePath = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.Media.DATA));
			}
		}
	}

	/*拍照添加图片需要做的事*/
	private void saveCamera(Intent data) {
		// The camera wrote to the file named by photoName, so the path is rebuilt from that name
		// and data is not read.
		File f = new File(PostImgsUtil.getImgAbusolutePath(photoName));
		imagePath = f.getAbsolutePath();
	}

	/**
	 * Adds a pending photo once. It measures a resized bitmap in dp and halves both sides when
	 * either is over 450; for example, 600 by 400 becomes 300 by 200. It then frees the bitmap,
	 * appends the item and marks its new index selected. If decoding fails nothing is added.
	 * imagePath is cleared either way, so a later resume does not add it again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!TextUtils.isEmpty(imagePath)) {
			String[] s = imagePath.split("\\/");
			String imagename = s[s.length - 1];
			Bitmap addbmp = BitmapUtil.resizeImg(imagePath);
			int width;
			int height;
			if (addbmp != null) {
				width = Util.px2dip(addbmp.getWidth(), context);
				height = Util.px2dip(addbmp.getHeight(), context);

				if (width > 450 || height > 450) {
					width = (int) (width * 0.5);
					height = (int) (height * 0.5);
				}
				addbmp.recycle();
				System.gc();

				ImageItem img = new ImageItem();
				img.setImagePath(imagePath);
				img.setImageName(imagename);
				img.setHeight(height);
				img.setWidth(width);
				imageItemList.add(img);
				selectedImgList.add(imageItemList.size() - 1 + "");
			}
			gridAdapter.notifyDataSetChanged();
			imagePath = null;
		}
	}
	@Override
	public void onDestroy() {
		// The decor view's children are removed before the base class is destroyed; the screen's
		// log entry is written afterward.
		ViewGroup view = (ViewGroup) getWindow().getDecorView();
		view.removeAllViews();
		super.onDestroy();
		LogUtil.addLogItemToTable(LogUtil.ES_BBS_DETAIL); 
	}
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	public  void hidePicHandler(View view){
		picRelativeLayout.setVisibility(View.GONE);  //隐藏图片容器
	}

	/**
	 * Goes back only when neither panel is open; with a panel visible, the call returns without
	 * doing anything.
	 */
	@Override
	public void prePage() {
		if (emotionLayout.getVisibility() == View.VISIBLE ||
				picRelativeLayout.getVisibility() == View.VISIBLE) {
		} else {
			this.onBackPressed();
		}
	}
	/*重写事件分配的处理*/
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes first to mGestureDetector from the base class and is then dispatched
		// normally, since the detector's result is ignored.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

}
