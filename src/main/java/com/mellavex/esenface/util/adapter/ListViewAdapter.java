/*
 * Feeds a ListView from a list owned by the caller. getCount, getItem and getItemId answer
 * straight from that list. getView passes the position, the recycled view, the parent, the whole
 * list and one shared inflater to the ListItemView given through setListItemView, so that builder
 * must be set before the list is shown.
 */
package com.mellavex.esenface.util.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 通用的ListView适配器：the rows are built by the ListItemView the caller sets.
 */
public class ListViewAdapter extends BaseAdapter {

	/**
	 * Held as given, not copied, so the caller's later changes to the list are what the adapter
	 * reads.
	 */
	private List<Object> list;
	private LayoutInflater inflater;
	private ListItemView listItemView;

	public ListViewAdapter(Context context, List<Object> list) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
	}

	public void setListItemView(ListItemView listItemView) {
		this.listItemView = listItemView;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no row is ever requested for it.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the slot, not the item, when the list
		// changes.
		return position;
	}

	/**
	 * Without a ListItemView the recycled view is returned as it is.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (listItemView == null) {
			return convertView;
		}
		return listItemView.getView(position, convertView, parent, list, inflater);
	}

	/**
	 * 列表项视图的生成
	 */
	public interface ListItemView {
		View getView(int position, View convertView, ViewGroup parent, List<Object> list, LayoutInflater inflater);
	}
}
