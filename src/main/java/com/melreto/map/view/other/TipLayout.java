/*
 * Shows a short text tip over an activity's content view and removes it on the first touch or
 * after a delay, 1000 ms by default. The text comes from the string resource passed in and is set
 * into a fixed tip layout. The timer thread posts to a Handler so removal runs on the thread that
 * called show, and remove() acts only once.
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
import android.widget.TextView;

import com.melreto.map.R;

import java.util.Timer;
import java.util.TimerTask;

public class TipLayout extends RelativeLayout {

    public interface OnCancelListener {
        void onCancel();
    }

    private ViewGroup mViewGroup;
    private OnCancelListener mOnCancelListener;
    private Handler mHandler;
    private Timer mTimer;

    /**
     * resId is a string resource shown as the tip text, not a layout; the context must be an
     * AppCompatActivity for the cast to succeed.
     */
    public TipLayout(Context context, int resId, OnCancelListener listener) {
        super(context);

        mViewGroup = ((AppCompatActivity)context).getWindow().getDecorView().findViewById(android.R.id.content);
        mOnCancelListener = listener;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tip, this, true);
        TextView textView = findViewById(R.id.content);
        textView.setText(context.getResources().getText(resId));
    }

    public void show() {
        show(1000);
    }

    /**
     * delay is in milliseconds; each call builds a new timer and a new handler.
     */
    public void show(long delay) {
        mViewGroup.addView(TipLayout.this);
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                remove();
                return true;
            }
        });

        // Bound to the looper of the thread calling show, so the view is removed there, not on the
        // timer thread.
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
        mTimer.schedule(timerTask, delay);
    }

    private void remove() {
        if (mViewGroup != null) {
            // An early touch also ends the timer and its thread.
            mTimer.cancel();
            mViewGroup.removeView(this);
            // The listener is optional and is cleared after its one call.
            if (mOnCancelListener != null) {
                mOnCancelListener.onCancel();
                mOnCancelListener = null;
            }
            // Nulling the parent makes later remove calls no-ops, and this instance can't be shown
            // again.
            mViewGroup = null;
        }
    }
}
