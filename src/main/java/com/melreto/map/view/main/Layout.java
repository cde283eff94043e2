/*
 * Base for main-screen panels: inflates the given layout resource into itself and routes lock and
 * unlock to the hosting MainActivity, so the context must be that activity.
 */
package com.melreto.map.view.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.melreto.map.MainActivity;

public class Layout extends LinearLayout {
    public Layout(Context context, int layout) {
        super(context);
        init(context, layout);
    }

    public Layout(Context context, AttributeSet attrs, int layout) {
        super(context, attrs);
        init(context, layout);
    }

    /**
     * Empty hooks that subclasses may override.
     */
    public void onResume() {

    }

    public void onPause() {

    }

    protected boolean lock() {
        return ((MainActivity)getContext()).lock();
    }

    protected void unlock() {
        ((MainActivity)getContext()).unlock();
    }

    private void init(Context context, int layout) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);//获取LayoutInflater实例

        inflater.inflate(layout, this,true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true whatever the superclass does, so touches on the panel's empty areas are
        // consumed and never reach views behind it.
        super.onTouchEvent(event);
        return true;
    }
}
