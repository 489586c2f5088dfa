/*
 * Builds a search bar by inflating R.layout.searchwidget into this LinearLayout and wiring its
 * back button, text field and clear button to four callback interfaces that the host sets. Only
 * the two-argument constructor, the one used when inflating from XML, creates and wires the views.
 * On creation the field takes focus and the soft keyboard is forced open. Each text change shows
 * or hides the clear button and passes the whole current text to the query listener. Only the back
 * callback is checked for null, so the query, touch and search listeners must be set before the
 * user types, touches or searches.
 */
package com.mellavex.esenface.contacts.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellavex.esenface.R;
import com.mellavex.esenface.util.util.NoDoubleClickListener;

public class SearchWidget extends LinearLayout {
	/**
	 * The boolean returned by onQueryTextChange, onTouch and onSearch is never read by this
	 * widget.
	 */
	public interface OnQueryTextListener {
		// 为字符变化时添加监听
		boolean onQueryTextChange(String newText);
	}

	public interface OnBackBtnListener {
		// 为点击返回按钮时添加监听
		void onback();
	}

	public interface OnEditTouchListener {
		// 为点击文字编辑框时添加监听
		boolean onTouch();
	}

	public interface OnSearchDownListener {
		// 为点击键盘搜索键时添加监听
		boolean onSearch();
	}

	private EditText mEtSearch = null;
	private ImageView mBtnClearSearchText = null;
	private ImageView mbackbtn = null;
	private OnQueryTextListener listener;
	private OnBackBtnListener backlistener;
	private OnEditTouchListener touchlistener;
	private OnSearchDownListener searchlistener;

	/**
	 * Inflates nothing, so all view fields stay null and getEditText returns null.
	 */
	public SearchWidget(Context context) {
		super(context);
	}

	public SearchWidget(final Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 引入搜索框的布局
		inflater.inflate(R.layout.searchwidget, this);
		mbackbtn = (ImageView) findViewById(R.id.search_btn_back);
		mbackbtn.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				// With no back listener set, a tap on the back button does nothing.
				if (backlistener != null) {
					backlistener.onback();
				}
			}
		});
		mEtSearch = (EditText) findViewById(R.id.et_search);
		mBtnClearSearchText = (ImageView) findViewById(R.id.btn_clear_search);

		mEtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				final int textLength = mEtSearch.getText().length();
				// Example: typing "a" shows the clear button, and deleting it again hides the
				// button.
				if (textLength > 0) {
					mBtnClearSearchText.setVisibility(View.VISIBLE);
				} else {
					mBtnClearSearchText.setVisibility(View.GONE);
				}
				// Runs on every edit, including setText calls made in code, so the query listener
				// must already be set.
				listener.onQueryTextChange(mEtSearch.getText().toString());
			}
		});
		// 让EditText初始化时就获得焦点，并弹出软键盘
		mEtSearch.setFocusable(true);
		mEtSearch.setFocusableInTouchMode(true);
		mEtSearch.requestFocus();
		
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);     
		// toggleSoftInput flips the keyboard state; with SHOW_FORCED it opens the keyboard when it
		// is hidden.
		imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
		mEtSearch.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN notifies, so one tap calls onTouch once; returning false lets
				// the EditText still handle the touch itself (focus, cursor).
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchlistener.onTouch();
				}
				return false;
			}
		});
		mBtnClearSearchText.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {

				mEtSearch.setText("");
				mBtnClearSearchText.setVisibility(View.GONE);
				// setText("") above already fires afterTextChanged, so one clear passes the empty
				// query to the listener twice.
				listener.onQueryTextChange(mEtSearch.getText().toString());
			}
		});
		mEtSearch.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning false leaves every key event to the EditText's default handling.
				return false;
			}
		});
		mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the keyboard's search action notifies; returning false does not consume the
				// action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchlistener.onSearch();
				}
				return false;
			}
		});
	}

	/**
	 * 设置文字改变事件监听器
	 * 
	 * @param listen
	 *            监听接口
	 */
	public void setOnQueryTextListener(OnQueryTextListener listen) {
		this.listener = listen;
	}

	/**
	 * 设置返回键监听事件的监听器
	 * 
	 * @param listen
	 */
	public void setOnBackBtnListener(OnBackBtnListener listen) {
		backlistener = listen;
	}

	/**
	 * 设置点击文编框的监听器
	 * 
	 * @param listen
	 */
	public void setOnEditTouchListener(OnEditTouchListener listen) {
		touchlistener = listen;
	}

	public void setOnSearchDownListener(OnSearchDownListener listen) {
		searchlistener = listen;
	}

	public EditText getEditText() {
		return mEtSearch;
	}

	public String getQuery() {
		// Returns the same text that was last passed to onQueryTextChange.
		return mEtSearch.getText().toString();
	}
}
