/*
 * Builds a paged emoticon picker inside a given layout and wires each emoticon to insert its text
 * code into an EditText. initEmotionLayout drives the whole setup. getImageRes pairs the
 * ExpressionUtil image and code arrays into Emotion objects. getGridView cuts them into GridView
 * pages of up to 28 and wraps them in a pager adapter, and initDotsView adds one indicator dot per
 * page. The page listener then keeps the dots in step with the visible page. The page list, the
 * dot array and the paging cursor are instance fields filled by initEmotionLayout.
 */
package com.mellavex.esenface.util;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mellavex.esenface.R;
import com.mellavex.esenface.bbs.bean.Emotion;
import com.mellavex.esenface.bbs.util.EmotionPagerAdapter;
import com.mellavex.esenface.util.adapter.GridViewAdapter;
import com.mellavex.esenface.util.util.NoDoubleClickListener;
import com.mellavex.esenface.util.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情布局
 *
 */
public class ExpressionHelper {
    private ViewPager viewPager;
    private List<Object> list;//Emotion表情实体的集合
    /**
     * Index of the first emotion not yet placed on a page; getGridView advances it one page at a
     * time.
     */
    private int next = 0;
    /**
     * One GridView per page, in order; its size also sets how many dots are drawn.
     */
    private List<View> currentlist = new ArrayList<View>();
    private ImageView[] dotsimage;
    private EmotionPagerAdapter eadapter;
    private LinearLayout ll_pager,ll_dots;
    private Context context;

    public ExpressionHelper(Context context){
        this.context = context;
    }

    /**
     * The context must be an Activity, since the screen width is read through its window manager;
     * the pager spans that width and is 200 dp high. getImageRes has to run before setAdapter and
     * initDotsView, because it creates eadapter and fills currentlist.
     */
    public void initEmotionLayout(RelativeLayout ll_emogo, final EditText editMsg){
        ll_pager = (LinearLayout) ll_emogo.findViewById(R.id.ll_viewpager);
        ll_dots = (LinearLayout) ll_emogo.findViewById(R.id.ll_dots);
        list = new ArrayList<Object>();
        viewPager = new ViewPager(context);
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        viewPager.setLayoutParams(new ActionBar.LayoutParams(dm.widthPixels, Util.dip2px(200F,context)));
        ll_pager.addView(viewPager);
        getImageRes(editMsg);
        viewPager.setAdapter(eadapter);
        viewPager.setOnPageChangeListener(new EmotionPageChangeListener());
        initDotsView();
    }

    /**
     * Creates one dot per page with 10 px side margins. Dot 0 starts selected because the pager
     * opens on page 0.
     */
    private void initDotsView() {
        dotsimage = new ImageView[currentlist.size()];
        for (int i = 0; i < currentlist.size(); i++) {
            ImageView imageView = new ImageView(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(10, 0, 10, 0);
            imageView.setLayoutParams(layoutParams);
            dotsimage[i] = imageView;
            if (i == 0) {
                dotsimage[i].setBackgroundResource(R.drawable.banner_bar_selected);
            } else {
                dotsimage[i].setBackgroundResource(R.drawable.banner_bar);
            }
            ll_dots.addView(dotsimage[i]);
        }
    }

    private final class EmotionPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int position) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Marks only the dot at the selected index and resets every other dot.
         */
        @Override
        public void onPageSelected(int position) {
            for (int i = 0; i < dotsimage.length; i++) {
                if (position != i) {
                    dotsimage[i].setBackgroundResource(R.drawable.banner_bar);
                } else {
                    dotsimage[i].setBackgroundResource(R.drawable.banner_bar_selected);
                }
            }
        }
    }

    /**
     * Pairs imgView[i] with desView[i] by index, so desView must have at least as many entries as
     * imgView.
     */
    private void getImageRes(EditText editMsg) {
        for (int i = 0; i < ExpressionUtil.imgView.length; i++) {
            Emotion em = new Emotion();
            em.setImgId(ExpressionUtil.imgView[i]);
            em.setImgDes(ExpressionUtil.desView[i]);
            list.add(em);
        }
        getGridView(editMsg);
    }

    /**
     * Example with the 72 emoticons. Temp 28 < 72 gives page 0–27, then temp 56 gives page 28–55.
     * Temp 84 is not below 72, and 84−72=12 ≤ 28, so the final page takes items 56–71 (16 items)
     * and the loop stops, giving three pages.
     */
    private void getGridView(EditText editMsg) {
        boolean sign = true;
        while (sign) {
            int temp = next + 28;
            if (list.size() != 0 && (temp < list.size())) {
                GridView emotionPage = new GridView(context);
                emotionPage.setNumColumns(7);
                List<Object> emotionlist = new ArrayList<Object>();
                for (int k = next; k < temp; k++) {
                    emotionlist.add(list.get(k));
                }
                initEmotionGridView(emotionPage, emotionlist,editMsg);
                next = temp;
                currentlist.add(emotionPage);
            } else if (temp - list.size() <= 28) {
                List<Object> emotionlist = new ArrayList<Object>();
                for (int j = next; j < list.size(); j++) {
                    emotionlist.add(list.get(j));
                }
                GridView emotionPage = new GridView(context);
                initEmotionGridView(emotionPage, emotionlist,editMsg);
                next = list.size() - 1;
                currentlist.add(emotionPage);
                sign = false;
            } else {
                sign = false;
            }
        }
        eadapter = new EmotionPagerAdapter(currentlist);
    }

    private void initEmotionGridView(final GridView gridView, final List<Object> list, final EditText editMsg) {
        GridViewAdapter gridViewAdapter = new GridViewAdapter(context, list);
        gridViewAdapter.setGridItemView(new GridViewAdapter.GridItemView() {
            @Override
            public View getView(int postion, View convertView, ViewGroup parent, List<Object> itemList, LayoutInflater inflater) {
                View view = null;
                final Emotion emotion = (Emotion) list.get(postion);
                if (inflater != null) {
                    view = inflater.inflate(R.layout.emotion_item_view, null);
                    ImageView iv_emo = (ImageView) view.findViewById(R.id.imgemotion);
                    iv_emo.setImageResource(emotion.getImgId());
                }
                // Inserts the code at the cursor, then replaces the whole text with its rendered
                // form. setText resets the cursor, so it is put back after the inserted code, e.g.
                // cursor 3 plus "[am]" (4 chars) gives 7.
                view.setOnClickListener(new NoDoubleClickListener(){
                    @Override
                    public void onNoDoubleClick(View v) {
                        Editable eb = editMsg.getEditableText();
                        int seclection = editMsg.getSelectionStart();// 光标开始位置
                        eb.insert(seclection,emotion.getImgDes());
                        editMsg.setText(ExpressionUtil.getExpressionString(context, eb.toString()));// 把可编辑的字符串设置给文本框
                        int seclectionnow = seclection + emotion.getImgDes().length();
                        editMsg.setSelection(seclectionnow);
                    }
                });
                return view;
            }
        });
        gridView.setAdapter(gridViewAdapter);
        gridView.setNumColumns(7);
        gridView.setGravity(Gravity.CENTER);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setAdapter(gridViewAdapter);
    }
}
