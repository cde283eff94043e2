/*
 * Shows an inflated layout on top of an activity's content view and removes it on the first touch
 * or after one second, then reports through the cancel listener. show() adds the view and starts a
 * Timer whose background task posts to a Handler, so removal runs on the thread that called
 * show(). remove() is guarded by the parent reference, so it acts only once.
 */
package com.melreto.map.view.other;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

public class PopupLayout extends RelativeLayout  {

    public interface OnCancelListener {
        void onCancel();
    }

    private ViewGroup mViewGroup;
    private OnCancelListener mOnCancelListener;
    private Handler mHandler;
    private Timer mTimer;

    /**
     * The context must be an AppCompatActivity, or the cast throws; the parent is its content
     * view.
     */
    public PopupLayout(Context context, int resId, OnCancelListener listener) {
        super(context);

        mViewGroup = ((AppCompatActivity)context).getWindow().getDecorView().findViewById(android.R.id.content);
        mOnCancelListener = listener;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(resId, this, true);
    }

    public void show() {
        mViewGroup.addView(PopupLayout.this);
        // Any touch on the overlay removes it and is consumed, so it does not reach the views
        // below.
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                remove();
                return true;
            }
        });

        // The Handler binds to the calling thread's looper, so the view is removed on that thread
        // rather than on the timer thread.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                remove();
                return true;
            }
        });
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(0);
            }
        };
        mTimer = new Timer();
        mTimer.schedule(timerTask, 1000);
    }

    private void remove() {
        if (mViewGroup != null) {
            // An early touch also ends the timer and its thread.
            mTimer.cancel();
            mViewGroup.removeView(this);
            // onCancel is called without a null check, so the listener passed in must be non-null.
            mOnCancelListener.onCancel();
            // With the parent gone, later calls do nothing, and this instance can't be shown
            // again.
            mViewGroup = null;
        }
    }
}
