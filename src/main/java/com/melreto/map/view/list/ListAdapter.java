package com.melreto.map.view.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of one row layout. The rows are inflated from layoutResId, filled by the Adapter and
 * deliver their clicks to it; the position is read from the row's tag at click time, because rows
 * are recycled.
 */
public class ListAdapter extends BaseAdapter {

	public interface Adapter {
		int getCount();
		void updateView(int position, View view);
		void onClick(int position);
	}

	protected Context mContext;
	private int mLayoutResId;
	private Adapter mAdapter;

	public ListAdapter(Context context, int layoutResId, Adapter adapter) {
		mContext = context;
		mLayoutResId = layoutResId;
		mAdapter = adapter;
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
			convertView = LayoutInflater.from(mContext).inflate(mLayoutResId, parent, false);
			setListeners(convertView);
		}
		convertView.setTag(position);
		mAdapter.updateView(position, convertView);
		return convertView;
	}

	protected void setListeners(View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAdapter.onClick((Integer) v.getTag());
			}
		});
	}
}
