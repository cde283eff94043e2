/*
 * Treats full-window panels as a stack of screens laid over the activity's content frame. add
 * places this panel on top, pauses the panel it covers and slides itself in, calling onAdd
 * immediately and onVisible when the animation ends. remove slides this panel out, then either
 * resumes the panel beneath with mObject or asks MainActivity to go back; onRemove runs at once,
 * while onInVisible and the actual view removal wait for the animation to finish. A lock flag
 * blocks back presses while a subclass is busy or has opened a child panel, and the default
 * onResume releases it. The hooks are meant for subclasses to override.
 */
package com.melreto.map.view.layout;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.melreto.map.MainActivity;
import com.melreto.map.R;

public class Layout extends LinearLayout {
	/**
	 * The activity's content frame holds the stack: each panel is a child, and the last child is
	 * the one on top.
	 */
	protected ViewGroup mViewGroup;
	private boolean mLock;
	/**
	 * This flag starts true and is cleared on the first removal, so repeated back taps during the
	 * slide-out cannot remove the panel twice.
	 */
	private boolean mRemovable;
	/**
	 * This value is handed to the panel beneath in onResume when this one closes;
	 * backPressed(Object) sets it.
	 */
	private Object mObject;
	
	public interface VisibleListener {
		void onVisible();
	}
	
	public Layout(Context context, int resource) {
		super(context);
		init(context, resource);
	}
	
	public Layout(Context context, AttributeSet attrs, int resource) {
		super(context, attrs);
		init(context, resource);
	}
	
	public void add(@Nullable final VisibleListener listener) {
		// The last child before this panel is added is the view it will cover. The frame must
		// already hold at least one child.
		View previousView = mViewGroup.getChildAt(mViewGroup.getChildCount() - 1);
		
		if (previousView instanceof Layout) {
			((Layout)previousView).onPause();
		}

		// onAdd runs right after attaching, before the slide-in starts; onVisible waits for the
		// slide-in to end.
		mViewGroup.addView(this);
		onAdd();

		previousView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_out));
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_in);
		
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (listener != null) {
					listener.onVisible();
				}
				
				onVisible();
			}
		});
		startAnimation(animation);
	}
	
	public void remove() {
		if (mRemovable) {
			mRemovable = false;
			// Index count minus 2 is the view beneath this one, which holds only while this panel
			// is still the topmost child.
			View previousView = mViewGroup.getChildAt(mViewGroup.getChildCount() - 2);

			if (previousView instanceof Layout) {
				Layout layout = (Layout)previousView;
				layout.onResume(mObject);
			} else {
				// When the view beneath is not a Layout, the base screen is returning, so the
				// hosting context must be MainActivity.
				MainActivity mainActivity = (MainActivity) getContext();
				mainActivity.back();
			}

			previousView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_in));
			Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_out);
			
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Removal is deferred to the end of the animation so the slide-out stays
					// visible.
					onInVisible();
					mViewGroup.removeView(Layout.this);
				}
			});

			onRemove();
			startAnimation(animation);
		}
	}
	
	public void backPressed() {
		if (!mLock) {
			remove();
		}
	}
	
	/**
	 * Lets a subclass pass a result back to the panel beneath it; the value arrives there as the
	 * argument of onResume.
	 */
	protected void backPressed(Object o) {
		if (!mLock) {
			mObject = o;
			remove();
		}
	}
	
	/**
	 * Removes the given panel at once, with no animation and without resuming anything beneath it,
	 * but still only once per panel.
	 */
	protected void remove(Layout layout) {
		if (layout.mRemovable) {
			layout.mRemovable = false;
			layout.onRemove();
			layout.onInVisible();
			layout.mViewGroup.removeView(layout);
		} 
	}
	
	public void pause() {
		onContextPause();
	}
	
	public void resume() {
		onContextResume();
	}
	
	protected void onAdd() {}
	protected void onVisible() {}
	protected void onInVisible() {}
	protected void onRemove() {}
	protected void onPause() {}
	protected void onContextPause() {}
	protected void onContextResume() {}
	
	/**
	 * The default resume just unlocks, so a panel that locked itself before opening a child
	 * accepts input again. Overrides should do the same.
	 */
	protected void onResume(Object object) {
		unlock();
	}
	
	/**
	 * This is a test-and-set: only the caller that actually takes the lock gets true, so a second
	 * quick tap gets false and does nothing.
	 */
	protected boolean lock() {
		if (!mLock) {
			mLock = true;
			return true;
		} else {
			return false;
		}
	}
	
	protected boolean islock() {
		return mLock;
	}
	
	protected void unlock() {
		mLock = false;
	}
	
	private void init(Context context, int resource) {
		mLock = false;
		mRemovable = true;
		// The context must be an AppCompatActivity, and every inflated resource must contain a
		// view with the id back.
		mViewGroup = ((AppCompatActivity) context).getWindow().getDecorView().findViewById(android.R.id.content);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(resource, this, true);
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					backPressed();
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		// Returning true consumes every touch, so taps never reach the panels or map underneath.
		return true;
	}
}
