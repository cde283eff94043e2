package com.melreto.map.view.list;

import android.content.Context;
import android.view.View;

/**
 * ListAdapter whose rows also deliver long presses. A long press is consumed, so it does not also
 * count as a click.
 */
public class ListAdapter2 extends ListAdapter {

	public interface Adapter extends ListAdapter.Adapter {
		void onLongClick(int position);
	}

	private Adapter mAdapter;

	public ListAdapter2(Context context, int layoutResId, Adapter adapter) {
		super(context, layoutResId, adapter);
		mAdapter = adapter;
	}

	@Override
	protected void setListeners(View view) {
		super.setListeners(view);
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mAdapter.onLongClick((Integer) v.getTag());
				return true;
			}
		});
	}
}
