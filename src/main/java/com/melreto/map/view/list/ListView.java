package com.melreto.map.view.list;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ListView that shows all its rows: the lists sit inside ScrollViews, which do the scrolling.
 */
public class ListView extends android.widget.ListView {

	public ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
