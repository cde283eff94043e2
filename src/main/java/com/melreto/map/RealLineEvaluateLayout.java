/*
 * Runs the rating form for a single line. The five star images set RealLineEvaluate.starLevel, and
 * the content and contact fields are copied into RealLineEvaluate just before sending. Submit is
 * enabled only while the content field has text. startSubmit runs RealLineEvaluate.submit on a
 * worker thread and shows a wait dialog. The thread reports back through handler on the UI thread.
 * Handler drops results from earlier submits, and results that arrive after a cancel. Only a
 * successful submit resets the form and leaves the screen.
 */
package com.melreto.map;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class RealLineEvaluateLayout extends LayoutView {
	public RealLineEvaluateLayout(Context c) {
		super(c, LayoutType.RealLineEvaluate, false, true);

		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the inflated views become children of this layout, and every
		// later findViewById on this view reaches them.
		inflater.inflate(R.layout.real_line_evaluate, this, true);

		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});

		findViewById(R.id.btn_submit).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startSubmit();
			}
		});

		// The five star listeners share one pattern: tapping star n lights stars 1..n and dims the
		// rest, then stores n. For example, tapping star3 lights 1–3, dims 4–5 and sets starLevel
		// to 3.
		findViewById(R.id.star1).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				((ImageView) findViewById(R.id.star1)).setImageResource(R.drawable.star_normal);
				((ImageView) findViewById(R.id.star2)).setImageResource(R.drawable.star_disable);
				((ImageView) findViewById(R.id.star3)).setImageResource(R.drawable.star_disable);
				((ImageView) findViewById(R.id.star4)).setImageResource(R.drawable.star_disable);
				((ImageView) findViewById(R.id.star5)).setImageResource(R.drawable.star_disable);

				RealLineEvaluate.starLevel = 1;
			}
		});

		findViewById(R.id.star2).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				((ImageView) findViewById(R.id.star1)).setImageResource(R.drawable.star_normal);
				((ImageView) findViewById(R.id.star2)).setImageResource(R.drawable.star_normal);
				((ImageView) findViewById(R.id.star3)).setImageResource(R.drawable.star_disable);
				((ImageView) findViewById(R.id.star4)).setImageResource(R.drawable.star_disable);
				((ImageView) findViewById(R.id.star5)).setImageResource(R.drawable.star_disable);

				RealLineEvaluate.starLevel = 2;
			}
		});

		findViewById(R.id.star3).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				((ImageView) findViewById(R.id.star1)).setImageResource(R.drawable.star_normal);
				((ImageView) findViewById(R.id.star2)).setImageResource(R.drawable.star_normal);
				((ImageView) findViewById(R.id.star3)).setImageResource(R.drawable.star_normal);
				((ImageView) findViewById(R.id.star4)).setImageResource(R.drawable.star_disable);
				((ImageView) findViewById(R.id.star5)).setImageResource(R.drawable.star_disable);

				RealLineEvaluate.starLevel = 3;
			}
		});

		findViewById(R.id.star4).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				((ImageView) findViewById(R.id.star1)).setImageResource(R.drawable.star_normal);
				((ImageView) findViewById(R.id.star2)).setImageResource(R.drawable.star_normal);
				((ImageView) findViewById(R.id.star3)).setImageResource(R.drawable.star_normal);
				((ImageView) findViewById(R.id.star4)).setImageResource(R.drawable.star_normal);
				((ImageView) findViewById(R.id.star5)).setImageResource(R.drawable.star_disable);

				RealLineEvaluate.starLevel = 4;
			}
		});

		findViewById(R.id.star5).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				((ImageView) findViewById(R.id.star1)).setImageResource(R.drawable.star_normal);
				((ImageView) findViewById(R.id.star2)).setImageResource(R.drawable.star_normal);
				((ImageView) findViewById(R.id.star3)).setImageResource(R.drawable.star_normal);
				((ImageView) findViewById(R.id.star4)).setImageResource(R.drawable.star_normal);
				((ImageView) findViewById(R.id.star5)).setImageResource(R.drawable.star_normal);

				RealLineEvaluate.starLevel = 5;
			}
		});

		EditText editText = findViewById(R.id.evaluate_context);
		// Each edit of either field re-checks whether submit may be enabled.
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateState();
			}
		});

		EditText editContact = findViewById(R.id.evaluate_contact);
		// The contact text plays no part in updateState, so this watcher only repeats the check
		// based on the content field.
		editContact.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateState();
			}
		});
	}

	/**
	 * Submit is enabled exactly when the content field is non-empty. An empty string disables it;
	 * a single character enables it.
	 */
	private void updateState() {
		EditText editContext = findViewById(R.id.evaluate_context);
		String strContext = editContext.getText().toString();

		View view = findViewById(R.id.btn_submit);
		view.setEnabled(strContext.length() > 0);
	}

	private void startSubmit() {
		// The keyboard is hidden before the wait dialog covers the form. The focus may be the
		// submit button itself, so only a text field is cast.
		View focus = this.findFocus();
		if (focus instanceof EditText) {
			hideKeyboard((EditText) focus);
		}

		EditText editContact = findViewById(R.id.evaluate_contact);
		EditText editContext = findViewById(R.id.evaluate_context);
		RealLineEvaluate.contact = editContact.getText().toString();
		RealLineEvaluate.context = editContext.getText().toString();
		// Cleared before each submit so that a cancel from an earlier submit cannot suppress this
		// submit's result.
		b_cancel = false;
		// Pre-incremented and copied into a final local so the worker thread tags its reply with
		// this submit's number. For example, the third submit sends arg1 = 3.
		final int id = ++task_id;

		// The dialog gets the same handler, which also takes USER_CANCEL messages.
		waitDialog = new WaitDialog(getContext(), handler);
		waitDialog.show();

		new Thread() {
			public void run() {
				// This runs off the UI thread, so the blocking submit does not stall the screen.
				// No view is touched here; the result goes back through handler.
				boolean complete = RealLineEvaluate.submit();

				Message msg = new Message();
				msg.what = TaskMessage.TASK_COMP.ordinal();
				// The boolean is autoboxed here, and handleMessage unboxes it with a cast to
				// Boolean.
				msg.obj = complete;
				msg.arg1 = id;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * This runs on the UI thread through handler. On success it leaves the screen first and then
	 * clears the fields, stars and level, so a later visit starts empty. On failure the form is
	 * kept as typed, ready for a retry.
	 */
	private void finishSubmit(boolean complete) {
		if (complete) {
			back();

			EditText editContact = findViewById(R.id.evaluate_contact);
			EditText editContext = findViewById(R.id.evaluate_context);
			editContact.setText("");
			editContext.setText("");

			((ImageView) findViewById(R.id.star1)).setImageResource(R.drawable.star_disable);
			((ImageView) findViewById(R.id.star2)).setImageResource(R.drawable.star_disable);
			((ImageView) findViewById(R.id.star3)).setImageResource(R.drawable.star_disable);
			((ImageView) findViewById(R.id.star4)).setImageResource(R.drawable.star_disable);
			((ImageView) findViewById(R.id.star5)).setImageResource(R.drawable.star_disable);

			RealLineEvaluate.starLevel = 0;
			findViewById(R.id.btn_submit).setEnabled(false);

			showToast(R.string.feedback_tip);
		} else {
			showToast(R.string.search_line_failed);
		}
	}

	/**
	 * Set only by USER_CANCEL. It stops finishSubmit from running, but the dialog is still
	 * dismissed when the result arrives.
	 */
	private boolean b_cancel = false;

	/**
	 * Numbers each submit. A TASK_COMP whose arg1 is not the latest number comes from an earlier
	 * submit and is dropped whole.
	 */
	private int task_id = 0;

	private WaitDialog waitDialog = null;

	/**
	 * Created without a Looper, so it binds to the thread that builds this view; finishSubmit and
	 * the dialog calls therefore run there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// msg.what carries a TaskMessage ordinal, mapped back through values(). A value
			// outside that range throws ArrayIndexOutOfBoundsException.
			switch (TaskMessage.values()[msg.what]) {
			case USER_CANCEL:
				b_cancel = true;
				break;
			case TASK_COMP:
				// A result from an earlier submit neither reports nor closes this submit's dialog.
				if (msg.arg1 != task_id) {
					break;
				}
				// After a cancel, the result is thrown away and the form stays as it was.
				if (b_cancel == false) {
					finishSubmit((Boolean) msg.obj);
				}
				waitDialog.dismiss();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Each entry through this overload resets the stars, level, title and both fields. Clearing
	 * the content field fires its watcher, which disables submit again.
	 */
	public void show(LayoutType preType) {
		super.show(preType);

		((ImageView) findViewById(R.id.star1)).setImageResource(R.drawable.star_disable);
		((ImageView) findViewById(R.id.star2)).setImageResource(R.drawable.star_disable);
		((ImageView) findViewById(R.id.star3)).setImageResource(R.drawable.star_disable);
		((ImageView) findViewById(R.id.star4)).setImageResource(R.drawable.star_disable);
		((ImageView) findViewById(R.id.star5)).setImageResource(R.drawable.star_disable);
	    
		RealLineEvaluate.starLevel = 0;
		TextView textView = findViewById(R.id.title);
		textView.setText("评价 - " + RealLineEvaluate.lineName);
		((EditText) findViewById(R.id.evaluate_context)).setText("");
		((EditText) findViewById(R.id.evaluate_contact)).setText("");
	}

	/**
	 * Unlike show(preType), this overload keeps the form exactly as it was left.
	 */
	public void show() {
		super.show();
	}
}
