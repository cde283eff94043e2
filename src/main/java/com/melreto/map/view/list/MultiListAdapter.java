/*
 * Backs a list of rows in several layouts, passing count, row type, row filling and clicks to an
 * Adapter callback. getView inflates a new row from mLayoutResIds at the index getType gives, or
 * reuses the recycled row. Either way it tags the row with its position and has the Adapter fill
 * it.
 */
package com.melreto.map.view.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of several row layouts: the Adapter's type of a position indexes layoutResIds. Rows
 * deliver their clicks to the Adapter only when clickable is true.
 */
public class MultiListAdapter extends BaseAdapter {

	public interface Adapter {
		int getTypeCount();
		int getType(int position);
		int getCount();
		void updateView(int position, View convertView);
		void onClick(int position);
	}

	private Context mContext;
	private int[] mLayoutResIds;
	private Adapter mAdapter;
	private boolean mClickable;

	public MultiListAdapter(Context context, int[] layoutResIds, Adapter adapter, boolean clickable) {
		mContext = context;
		mLayoutResIds = layoutResIds;
		mAdapter = adapter;
		mClickable = clickable;
	}

	@Override
	public int getViewTypeCount() {
		return mAdapter.getTypeCount();
	}

	/**
	 * Android recycles rows per type, so getType must return 0 to getTypeCount() - 1; the same
	 * values index mLayoutResIds.
	 */
	@Override
	public int getItemViewType(int position) {
		return mAdapter.getType(position);
	}

	@Override
	public int getCount() {
		return mAdapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(mLayoutResIds[mAdapter.getType(position)], parent, false);
			if (mClickable) {
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag is read at click time because a recycled row shows a different
						// position than when this listener was set.
						mAdapter.onClick((Integer) v.getTag());
					}
				});
			}
		}
		convertView.setTag(position);
		mAdapter.updateView(position, convertView);
		return convertView;
	}
}
