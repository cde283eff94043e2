/*
 * Draws mCount dots in a centred row, each with a radius of a quarter of the view's height and
 * centres four radii apart. The dot at mCurrent gets its own colour and the others light grey.
 */
package com.melreto.map.view.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page indicator: a row of count dots, centred, with the current page's dot filled.
 */
public class XCircleIndicator extends View {

    private int mCount;
    private int mCurrent;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public XCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initData(int count, int current) {
        mCount = count;
        setCurrentPage(current);
    }

    public void setCurrentPage(int page) {
        mCurrent = page;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 4f;
        float step = radius * 4;
        // Centres the row: with width 200 and height 40, radius is 10 and step 40, so three dots
        // start at (200 - 80) / 2 = 60, giving centres 60, 100 and 140.
        float x = (getWidth() - step * (mCount - 1)) / 2f;
        for (int i = 0; i < mCount; i++) {
            mPaint.setColor(i == mCurrent ? 0xFF3FA3DF : Color.LTGRAY);
            canvas.drawCircle(x + step * i, getHeight() / 2f, radius, mPaint);
        }
    }
}
