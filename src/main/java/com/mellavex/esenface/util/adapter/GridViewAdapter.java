package com.mellavex.esenface.util.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 通用的GridView适配器：the cells are built by the GridItemView the caller sets.
 */
public class GridViewAdapter extends BaseAdapter {

	private List<Object> list;
	private LayoutInflater inflater;
	private GridItemView gridItemView;

	public GridViewAdapter(Context context, List<Object> list) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
	}

	public void setGridItemView(GridItemView gridItemView) {
		this.gridItemView = gridItemView;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Without a GridItemView the recycled view is returned as it is.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (gridItemView == null) {
			return convertView;
		}
		return gridItemView.getView(position, convertView, parent, list, inflater);
	}

	/**
	 * 网格项视图的生成
	 */
	public interface GridItemView {
		View getView(int position, View convertView, ViewGroup parent, List<Object> list, LayoutInflater inflater);
	}
}
