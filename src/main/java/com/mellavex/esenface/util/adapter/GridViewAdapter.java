/*
 * Lets a GridView reuse ListViewAdapter unchanged: the list and inflater stay in the superclass,
 * and setGridItemView stores the cell builder in the same slot that setListItemView fills.
 */
package com.mellavex.esenface.util.adapter;

import android.content.Context;

import java.util.List;

/**
 * 通用的GridView适配器：the cells are built by the GridItemView the caller sets, as ListViewAdapter builds rows.
 */
public class GridViewAdapter extends ListViewAdapter {

	public GridViewAdapter(Context context, List<Object> list) {
		super(context, list);
	}

	public void setGridItemView(GridItemView gridItemView) {
		setListItemView(gridItemView);
	}

	/**
	 * 网格项视图的生成
	 */
	public interface GridItemView extends ListItemView {
	}
}
