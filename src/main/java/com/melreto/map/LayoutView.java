/*
 * Provides the base for the app's full-screen panels. Each LayoutView knows its own LayoutType,
 * the type it was shown from, whether the map beneath may be touched, and whether the back key
 * closes it. Navigation calls are routed to the hosting MainActivity, which receives the source
 * and target types. A global-layout listener and show_state together call onLayout once after each
 * show. Helpers hide or raise the soft keyboard and show centered toasts.
 */
package com.melreto.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class LayoutView extends RelativeLayout {

	public enum LayoutType {
		Nav, // 导航
		LineSearch, // 线路查询
		LineResult, // 线路查询结果
		LineStation, // 线路查询信息（包含所有站点）
		Tran, // 公交换乘
		PoiSearch, // 地点查询
		TranScheme, // 换乘方案
		LocSelector, // 位置选择
		AroundLineSearch, // 周边查询
		Metro, // 线路地图
		Feedback, // 问题反馈
		More, // 更多
		RealLineSearch, // 实时线路查询
		RealLine, // 实时线路
		RealLineStation, // 实时线路站点
		RealStation, // 实时站点
		RealLineEvaluate, // 线路评价
		Notice, // 通知栏
	};

	/**
	 * Target of back(); only show(LayoutType...) updates it, so a plain show() keeps the previous
	 * value.
	 */
	protected LayoutType prevType = LayoutType.Nav;
	protected LayoutType selfType = LayoutType.Nav;
	/**
	 * Copied into ShJtMap.touchMap on every show; when false, onTouchEvent consumes touches on
	 * this view.
	 */
	protected boolean touchMap = false;
	protected Object extraObj = null;

	private boolean allowBack = false;
	private int show_state = 0; // 0:没显示 1:刚显示 2:显示完成

	public LayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LayoutView(Context context, LayoutType _selfType, boolean _touchMap,
			boolean _allowBack) {
		super(context);

		selfType = _selfType;
		touchMap = _touchMap;
		allowBack = _allowBack;
		show_state = 0;
		// The listener fires on every layout pass. show sets show_state to 1, the first pass after
		// that moves it to 2 and calls onLayout, and later passes are ignored until hide resets it
		// to 0.
		getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressLint("WrongCall")
					public void onGlobalLayout() {
						if (show_state == 1) {
							show_state = 2;
							onLayout();
						}
					}
				});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true when the map is not touchable consumes the event here instead of passing
		// it on.
		return !touchMap;
	}

	/**
	 * Returns whether the back key was handled; false leaves it to the caller.
	 */
	public boolean backPressed() {
		boolean result = false;
		if (allowBack) {
			back();
			result = true;
		}
		return result;
	}

	public LayoutType getType() {
		return selfType;
	}

	public void show(LayoutType _prevType) {
		show_state = 1;
		prevType = _prevType;
		setVisibility(View.VISIBLE);
		ShJtMap.touchMap = touchMap;
		// Showing the Nav panel also calls ShJtMap.clear().
		if (selfType == LayoutType.Nav) {
			ShJtMap.clear();
		}
	}

	public void show(LayoutType _prevType, Object obj) {
		show_state = 1;
		// Stored before delegating so that a subclass override of show(LayoutType) can already
		// read extraObj.
		extraObj = obj;
		show(_prevType);
	}

	public void show() {
		show_state = 1;
		setVisibility(View.VISIBLE);
		ShJtMap.touchMap = touchMap;
		if (selfType == LayoutType.Nav) {
			ShJtMap.clear();
		}
	}

	public void hide() {
		show_state = 0;
		// Every navigation helper casts getContext() to MainActivity, so the view must be created
		// with that activity as its context.
		MainActivity activity = (MainActivity) getContext();
		View v = activity.getCurrentFocus();
		if (v != null) {
			v.clearFocus();
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		setVisibility(View.GONE);
	}

	protected void intent(LayoutType intentType) {
		MainActivity activity = (MainActivity) getContext();
		// The activity receives this panel's type as the origin, and the target's prevType is set
		// from it.
		activity.show(selfType, intentType);
	}

	protected void intent(LayoutType intentType, Object obj) {
		MainActivity activity = (MainActivity) getContext();
		activity.show(selfType, intentType, obj);
	}

	protected void back() {
		MainActivity activity = (MainActivity) getContext();
		activity.back(selfType, prevType);
	}

	protected void close() {
		MainActivity activity = (MainActivity) getContext();
		activity.show(selfType, LayoutType.Nav);
	}

	/**
	 * This variant clears the field's focus before hiding the keyboard; the no-argument one only
	 * hides the keyboard for the focused child and does nothing when no child has focus.
	 */
	protected void hideKeyboard(EditText editText) {
		editText.clearFocus();
		InputMethodManager imm = (InputMethodManager) ((MainActivity) getContext())
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	protected void hideKeyboard() {
		View v = getFocusedChild();
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) ((MainActivity) getContext())
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	protected void showToast(int stringID) {
		Toast toast = Toast.makeText(getContext(), stringID,
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Empty hook called once per show after the first layout pass, when child sizes have been
	 * assigned.
	 */
	protected void onLayout() {
	}

	@SuppressLint("Recycle")
	protected void showKeyboard(EditText editText) {
		// Sends a synthetic down and then up event 5 px inside the field's left and top, so the
		// field handles it as a tap.
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
				editText.getLeft() + 5, editText.getTop() + 5, 0);
		editText.dispatchTouchEvent(event);

		event = MotionEvent.obtain(SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
				editText.getLeft() + 5, editText.getTop() + 5, 0);
		editText.dispatchTouchEvent(event);
	}
}
