/*
 * Builds the rows of the personal information list from a list of maps with "title" and "content"
 * keys, as either read-only text or editable fields depending on mode. In edit mode every row
 * except row 0 gets an EditText whose watcher writes each change back into that row's map, so the
 * caller's list always holds the current edits. Rows are built fresh on every call instead of
 * reusing convertView.
 */
package com.mellavex.esenface.personalsetting.personalinfo;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.mellavex.esenface.R;
import com.mellavex.esenface.util.constants.Constants;

import java.util.List;
import java.util.Map;

/**
 * 个人资料列表：行 0 为用户 ID，行 1 为电话，行 2 为邮箱（顺序同 ContactDao.getPersonInfo）。
 * 编辑模式下电话和邮箱可改，改动直接写回该行 Map 的 "content"；用户 ID 始终只读。
 */
public class PersonalInfoItemAdapter extends BaseAdapter {

	private List<Map<String, Object>> list;

	private LayoutInflater layoutInflater;

	/**
	 * Fixed for the adapter's lifetime; a different mode needs a new adapter.
	 */
	private int mode;// Constants.READ 或 Constants.EDIT

	public PersonalInfoItemAdapter(Context context, List<Map<String, Object>> list, int mode) {
		this.list = list;
		this.mode = mode;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Final so that the watcher below writes into this row's own map.
		final Map<String, Object> item = list.get(position);
		View view;
		// Row 0 always takes the read-only branch, even in edit mode.
		if (mode == Constants.EDIT && position > 0) {
			// A new row each time, so a reused EditText never keeps another row's watcher.
			view = layoutInflater.inflate(R.layout.page_personalinfo_edititem, null);
			EditText et_content = (EditText) view.findViewById(R.id.e_content);
			// The text is set before the watcher is attached, so the initial fill does not trigger
			// a write-back.
			et_content.setText((String) item.get("content"));
			et_content.addTextChangedListener(new TextWatcher() {

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					// Changes the shared map in place; nothing else needs notifying.
					item.put("content", s.toString());
				}
			});
		} else {
			view = layoutInflater.inflate(R.layout.page_personalinfo_item, null);
			TextView tv_content = (TextView) view.findViewById(R.id.p_content);
			tv_content.setText((String) item.get("content"));
		}
		// Both row layouts must contain p_title, since the title is set after either branch.
		TextView tv_title = (TextView) view.findViewById(R.id.p_title);
		tv_title.setText((String) item.get("title"));
		return view;
	}
}
