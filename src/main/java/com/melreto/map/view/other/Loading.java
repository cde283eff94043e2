/*
 * A loading overlay with an animated image and a message. show attaches it to the activity's
 * content frame and hide detaches it. The timed hide variants replace the spinner with a message
 * and remove the overlay 1000 ms later through Scheduler; one of them then notifies a listener.
 * Clicks on the overlay go to onCancel.
 */
package com.melreto.map.view.other;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melreto.map.R;
import com.melreto.map.tool.Scheduler;

public class Loading extends RelativeLayout {

    // Member Variables
    private ViewGroup mViewGroup;
    private ImageView mLoadingImageView;
    private TextView mContentTextView;

    public Loading(@NonNull Context context) {
        super(context);

        // The context must be an AppCompatActivity. The overlay attaches to the frame that holds
        // the activity's layout, android.R.id.content.
        mViewGroup = ((AppCompatActivity)context).getWindow().getDecorView().findViewById(android.R.id.content);
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading, this, true);

        mLoadingImageView = findViewById(R.id.loading);
        // The animation is started only here. After a timed hide has cleared it and set the image
        // GONE, showing the same instance again displays the message instead of the spinner.
        mLoadingImageView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading));

        mContentTextView = findViewById(R.id.content);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
    }

    public void show() {
        // addView throws IllegalStateException if this view already has a parent, so each show
        // must be followed by a hide before the next show.
        mViewGroup.addView(this);
    }

    public void hide() {
        // Removing only while attached makes later hide calls do nothing, so a delayed hide after a
        // manual one is harmless, and show can add the overlay again.
        if (getParent() != null) {
            mViewGroup.removeView(this);
        }
    }

    public void hide(final String content) {
        mLoadingImageView.clearAnimation();
        mLoadingImageView.setVisibility(GONE);

        // The message stays visible for the one-second delay before the overlay is removed.
        mContentTextView.setText(content);
        mContentTextView.setVisibility(VISIBLE);

        // delay
        Scheduler scheduler = new Scheduler();
        scheduler.execute(1000L, new Scheduler.OnCallBack() {
            @Override
            public void onTimer() {
                // Goes through the guarded hide, so calling hide by hand during the delay causes
                // no error.
                hide();
            }
        });
    }

    /**
     * Same as hide(String), but after the overlay is removed it also calls onHideListener; a null
     * listener is allowed.
     */
    public void hide(final String content, final OnHideListener onHideListener) {
        mLoadingImageView.clearAnimation();
        mLoadingImageView.setVisibility(GONE);

        mContentTextView.setText(content);
        mContentTextView.setVisibility(VISIBLE);

        // delay
        Scheduler scheduler = new Scheduler();
        scheduler.execute(1000L, new Scheduler.OnCallBack() {
            @Override
            public void onTimer() {
                hide();

                if (onHideListener != null) {
                    // Runs after removal, so the listener sees the overlay already gone.
                    onHideListener.onHide();
                }
            }
        });
    }

    private void onCancel() {

    }

    public interface OnHideListener {
        void onHide();
    }
}
