/*
 * Binds a list of PortalItem objects to a grid, inflating one cell per position with a thumbnail,
 * a name and check markers. Thumbnails load asynchronously from the SD card through a shared
 * ImageShowManager, and their file names are looked up in strMap. Selection is kept as a list of
 * positions in arrList, alongside a delete-mode flag. After either changes, updateItemView posts
 * the position to a Handler, so updateItem refreshes just that cell's markers without rebuilding
 * the grid.
 */
package com.mellavex.portallist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellavex.ctrls.TriangleButton;
import com.mellavex.esenface.R;
import com.mellavex.file.FileUtil;
import com.mellavex.imageutil.AsyncImageLoad;
import com.mellavex.imageutil.ImageShowManager;
import com.mellavex.util.AppConst;
import com.mellavex.util.LogUtil;
import com.mellavex.util.StringMap;
import com.mellavex.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 门户页面用的数据适配器，主体是网格视图
 */
public class PortalAdapter extends ArrayAdapter<PortalItem> {
  /**
   * Layout resource inflated for every cell; the same id is also handed to the ArrayAdapter
   * superclass.
   */
  private int resourceId;
  /**
   * Maps a PortalItem's image name to the picture file name in the portallist folder;
   * resetPortalData replaces it only when given a non-null map.
   */
  private StringMap strMap = null;
  private ImageShowManager imgManager;
  /**
   * Computed once at construction; getView uses it as the image's layout height.
   */
  private int portalImgHeight;
  //记录选择的portal索引
  private ArrayList<Integer> arrList = new ArrayList<Integer>();
  
  class ViewHolder {
    ImageView portalImage;
    TextView portalName;
    TriangleButton portalDownload;
    ImageView portalCheckedImg;
    ImageView portalUnCheckedImg;
  }
  /**
   * Replaces the selection list by reference, so later changes the caller makes to it show up on
   * the next getView or updateItem.
   */
  public void setArrList(ArrayList<Integer> aList){
    this.arrList = aList;
  }
  
  /**
   * When true, unselected cells show the unchecked marker for picking items to delete; when false
   * only selected cells show a marker.
   */
  private Boolean onDelState = false;
  
  public void setDelState(boolean delState){
    this.onDelState = delState;
  }
  /**
   * Order matters: imgManager must exist before resetPortalData, which calls cleanBitmapInMemery
   * on it.
   */
  public PortalAdapter(Context context, int textViewResourceId,
      List<PortalItem> objects,StringMap prop) {
    super(context, textViewResourceId, objects);
    resourceId = textViewResourceId;
    strMap = prop;
    portalImgHeight = calcImgHeight();
    imgManager = ImageShowManager.from(context);
    resetPortalData(null);
    
  }
  /**
   * 清除内存中的图片，strMap不为空时替换门户数据
   * @param strMap
   */
  public void resetPortalData(StringMap strMap){
    imgManager.cleanBitmapInMemery();
    if(strMap != null){
       this.strMap = strMap;
    }
    
  }
  
  @SuppressLint("HandlerLeak")
  private Handler han = new Handler(){
    @Override
    public void handleMessage(Message msg){
        updateItem(msg.arg1);
    }
  };
  
  private GridView gridView;
  /**
   * Keeps the grid so updateItem can find the cell when the queued message is handled.
   */
  public void updateItemView(GridView gridview,int position){
    this.gridView = gridview;
    Message msg = Message.obtain();
    msg.arg1 = position;
    this.han.sendMessage(msg);
  }
  
  /**
   * GridView only holds children for visible cells, so the child index is position minus first
   * visible position: with first visible 6, position 8 maps to child 2. Positions outside the
   * visible range give a null child and are skipped; getView draws them correctly when they scroll
   * back.
   */
  private void updateItem(int index){
    if(gridView != null){
      int visiblePosition = gridView.getFirstVisiblePosition();
      View view = gridView.getChildAt(index - visiblePosition);
      if(view == null){
        return;
      }
      ImageView portalCheckedImg = (ImageView) view.findViewById(R.id.portal_item_selc_img);
      // The checked marker shows for selected positions, and the unchecked marker only in delete
      // mode for unselected ones, so at most one marker is visible.
      boolean checkedImg = (arrList.indexOf(index) >-1)?true:false;
      portalCheckedImg.setVisibility(checkedImg?View.VISIBLE:View.INVISIBLE);
      ImageView portalUnCheckedImg = (ImageView) view.findViewById(R.id.portal_item_uncheck_img);
      portalUnCheckedImg.setVisibility((onDelState && !checkedImg)?View.VISIBLE:View.INVISIBLE);    
    }
    
  }
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final PortalItem item = getItem(position);
    // Inflates a fresh cell on each call; the ViewHolder only groups the lookups below.
    View view = LayoutInflater.from(getContext()).inflate(resourceId,null);
    ViewHolder viewHolder = new ViewHolder();
    viewHolder.portalImage = (ImageView) view.findViewById(R.id.portal_item_imageview);
    viewHolder.portalName = (TextView) view.findViewById(R.id.portal_item_text);
    viewHolder.portalDownload = (TriangleButton) view.findViewById(R.id.portal_item_downbtn);
    viewHolder.portalCheckedImg = (ImageView) view.findViewById(R.id.portal_item_selc_img);
    viewHolder.portalUnCheckedImg = (ImageView) view.findViewById(R.id.portal_item_uncheck_img);
    

    // Fixed height plus FIT_XY stretching makes every thumbnail fill the same box whatever the
    // picture's own proportions.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,portalImgHeight);

    viewHolder.portalImage.setScaleType(ImageView.ScaleType.FIT_XY);
    viewHolder.portalImage.setLayoutParams(params);
   
    //从缩略图中获取图片

    FileUtil fu = new FileUtil();
    String picName = strMap.getValue(item.getImagname());
    // Images with no entry in strMap fall back to 0.jpg in the same folder.
    if(picName == null){
      picName = "0.jpg";
    }
    // Relative path serverId/portallist/picName is prefixed with FileUtil's SD card path when
    // loading.
    String picPath = AppConst.serverId + File.separator + "portallist" + File.separator + picName;
    AsyncImageLoad imgLoad = new AsyncImageLoad(imgManager,calcImgWidth(),calcImgHeight(),0);
    imgLoad.LoadImageAsync(fu.getSDPATH() + picPath, viewHolder.portalImage);
    viewHolder.portalName.setText(item.getPortalName());
    boolean checkedImg = (arrList.indexOf(position) >-1)?true:false;
    viewHolder.portalCheckedImg.setVisibility(checkedImg?View.VISIBLE:View.INVISIBLE);
    viewHolder.portalUnCheckedImg.setVisibility((onDelState && !checkedImg)?View.VISIBLE:View.INVISIBLE);
    LogUtil.d("esenbi", "获取gridview视图");
    
    return view;
  }
  //计算图片高度
  private int calcImgHeight(){
    // Adding 0.5 before the cast rounds to the nearest pixel: a width of 435 gives 0.6451613 * 435
    // + 0.5 = 281.1, so 281.
    float ratio = 0.6451613f;
    int height = (int)(ratio * calcImgWidth() + 0.5f);
    return height;
  }
  //计算图片宽度
  private int calcImgWidth(){
    // Two columns share the device width minus a 35dp margin on each side, converted to pixels by
    // density: for 1080 pixels at density 3.0, 1080 - 210 = 870, halved to 435.
    final int MARGIN_SIZE = 35;
    int w = Util.getDeviceWidth(getContext());    
    float scale = getContext().getResources().getDisplayMetrics().density;
    return (int)(w - (MARGIN_SIZE * 2 *scale))/2;
  }
}
