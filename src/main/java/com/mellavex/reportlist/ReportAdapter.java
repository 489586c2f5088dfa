/*
 * Supplies each report row of a list or grid with a thumbnail and a name. getView inflates or
 * recycles a row, picks a thumbnail path under the portal directory on external storage, and hands
 * that path to an asynchronous loader that shares one ImageShowManager. The thumbnail size comes
 * from the screen width: calcImgWidth gives the width, and calcHeight derives the row image height
 * once, in the constructor.
 */
package com.mellavex.reportlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellavex.esenface.R;
import com.mellavex.file.FileUtil;
import com.mellavex.imageutil.AsyncImageLoad;
import com.mellavex.imageutil.ImageShowManager;
import com.mellavex.util.AppConst;
import com.mellavex.util.StringMap;
import com.mellavex.util.Util;

import java.util.List;

/**
 * 門戶顯示的listview适配器,為門戶ListView提供數據。
 * 
 */
public class ReportAdapter extends ArrayAdapter<ReportItem> {
	/** ListView中item指定的布局資源ID，本類通過LayoutInflater().inflate()得到一个自定義的View */
	private int resourceId;
	/** 默認配置的屬性，用來獲取為報表左邊縮略圖配置的圖片路徑 */
	private StringMap strMap = null;
	/** 門戶目錄名稱 */
	private String portaldir = null;
	/** 根据视图计算的图片高度 */
	private int rptItemHeight;
	// 图片加载器接口
	private ImageShowManager imgManager;

	/**
	 * 报表目录显示的顶层的listview适配器构造函数
	 * 
	 * @param context
	 * @param textViewResourceId	为ListView中item指定的布局资源ID,本布局包含2个控件ImageView,TextView
	 * @param objects				列表显示的数据
	 * @param prop					默认配置
	 * @param portaldir				门户目录
	 */
	public ReportAdapter(Context context, int textViewResourceId,
	        List<ReportItem> objects, StringMap prop, String portaldir,GridView grid) {
		super(context, textViewResourceId, objects);
		resourceId = textViewResourceId;
		this.strMap = prop;
		this.portaldir = portaldir;
		// Computed once here, so a later change in screen width does not alter the row image
		// height this adapter uses.
		this.rptItemHeight = calcHeight(); 
		imgManager = ImageShowManager.from(context);
	}

	/**
	 * items中每个item对应的界面
	 */
	class ViewHolder {
		ImageView reportImage;
		TextView reportName;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReportItem item = getItem(position);// 获取当前项的实例

		View view;
		ViewHolder viewHolder;
		
		if (convertView == null) {// 如果convertView不存在，则调用LayoutInflater().inflate()方法添加视图，并为item中的各个控件进行查找、赋值
			view = LayoutInflater.from(getContext()).inflate(resourceId, null);// 实例化一个对象
			viewHolder = new ViewHolder();
            viewHolder.reportImage = (ImageView) view.findViewById(R.id.report_item_imageview);
            viewHolder.reportName = (TextView) view.findViewById(R.id.report_item_text);
	        view.setTag(viewHolder);// 将ViewHodler存储在View中

	        // Size and scale type are set only on freshly inflated rows; recycled rows keep what
	        // they got at their first setup.
	        RelativeLayout.LayoutParams params = 
	        		new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rptItemHeight);
	        viewHolder.reportImage.setScaleType(ImageView.ScaleType.FIT_XY);
	        viewHolder.reportImage.setLayoutParams(params);
		} else {
			view = convertView;// 如果convertView存在，则直接使用已经存在的View
			viewHolder = (ViewHolder) view.getTag();// 获取ViewHolder实例
		}

		// 门户门户下报表图片缩略图的路徑
		String picPath = portaldir + Util.getMD5Str(item.getReportId()) + "." + AppConst.JPG_SUFFIX;
		// 获取服务器获取報表左邊縮略圖图片的名称
		String picName = strMap.getValue(item.getReportImage());
		FileUtil fu = new FileUtil();
		// strMap must return a non-null name for every item's image key, since equalsIgnoreCase is
		// called on it.
		boolean isDefaultPic = picName.equalsIgnoreCase("default.jpg");
		// 仅当配置为默认图片且本地存在该报表的缩略图时才使用该缩略图，否则使用配置的图片
		if (!isDefaultPic || !fu.isFileExist(picPath)) {
			picPath = portaldir + picName;
		}
		// For example, with portaldir "p/" and a configured name "a.jpg" (not the default),
		// imageUrl is the SD path followed by "p/a.jpg".
		String imageUrl = fu.getSDPATH() + picPath;
		ImageView imageView = viewHolder.reportImage;
		
		// 异步加载SD卡上的报表缩略图
        AsyncImageLoad imgLoad = new AsyncImageLoad(imgManager, calcImgWidth(), rptItemHeight, 0);
		imgLoad.LoadImageAsync(imageUrl, imageView);
		
		viewHolder.reportName.setText(item.getReportName());
		return view;
	}

	private int calcHeight() {
		// Rounds to the nearest pixel: a width of 290 gives 290 × 0.7254902 ≈ 210.39, plus 0.5 is
		// 210.89, which truncates to 210.
		return (int) (calcImgWidth() * 0.7254902f + 0.5f);
	}

	private int calcImgWidth() {
		int w = Util.getDeviceWidth(getContext());
		
		final float scale = getContext().getResources().getDisplayMetrics().density;
		// The cast covers only the subtraction and is followed by integer division: a 1080 px wide
		// screen at density 3 gives (1080 − 210) / 3 = 290.
		w = (int) (w - 70 * scale) / 3;
		return w;
	}
}
