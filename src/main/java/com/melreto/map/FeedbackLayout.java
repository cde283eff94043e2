/*
 * Runs the feedback form: the submit button is enabled only while the feedback text is non-empty,
 * and submitting copies both fields into Feedback's static fields. Feedback.submit then runs on a
 * worker thread while a WaitDialog is shown. The worker posts a TASK_COMP message, tagged with the
 * submit's number, back to the handler. The handler applies the result through finishSubmit unless
 * the dialog reported USER_CANCEL, and it dismisses the dialog in both cases. task_id and b_cancel
 * are the state shared between the handler and startSubmit.
 */
package com.melreto.map;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

public class FeedbackLayout extends LayoutView {

	/**
	 * Set by a USER_CANCEL message from the wait dialog and reset at each submit; while true, a
	 * matching completion only dismisses the dialog and its result is discarded.
	 */
	private boolean b_cancel = false;
	private int task_id = 0; // numbers each submit; older TASK_COMPs are dropped
	private WaitDialog waitDialog = null;
	/**
	 * Built without a Looper argument, so it is bound to the thread that constructs this layout,
	 * and every message is handled there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// msg.what must hold a TaskMessage ordinal, as startSubmit sends with
			// TASK_COMP.ordinal().
			switch (TaskMessage.values()[msg.what]) {
			case USER_CANCEL: {
				b_cancel = true;
				break;
			}
			case TASK_COMP: {
				// After two submits task_id is 2, so a late message carrying arg1 = 1 is skipped
				// and the current dialog stays up.
				if (msg.arg1 != task_id)
					break;
				if (!b_cancel)
					finishSubmit((Boolean) msg.obj);
				waitDialog.dismiss();
				break;
			}
			default:
				break;
			}
		}
	};

	public FeedbackLayout(Context context) {
		super(context, LayoutType.Feedback, false, true);
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.feedback, this, true);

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

		EditText editContext = findViewById(R.id.feedback_context);
		editContext.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				updateState();
			}
		});

		EditText editContact = findViewById(R.id.feedback_contact);
		editContact.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				updateState();
			}
		});
	}

	/**
	 * Runs after every edit of either field; only the feedback text counts, so the contact field
	 * may stay blank.
	 */
	private void updateState() {
		EditText editContext = findViewById(R.id.feedback_context);
		String strContext = editContext.getText().toString();

		View view = findViewById(R.id.btn_submit);
		view.setEnabled(strContext.length() > 0);
	}

	private void startSubmit() {
		View focus = findFocus();
		if (focus instanceof EditText)
			hideKeyboard((EditText) focus);

		EditText editContact = findViewById(R.id.feedback_contact);
		EditText editContext = findViewById(R.id.feedback_context);
		// Feedback.submit reads these static fields on the worker thread, so they are set before
		// that thread starts.
		Feedback.contact = editContact.getText().toString();
		Feedback.context = editContext.getText().toString();

		Log.i("shjtmap", Feedback.contact);
		Log.i("shjtmap", Feedback.context);

		b_cancel = false;
		// Captured as a final local so the worker's message identifies which submit it answers,
		// even if task_id moves on.
		final int id = ++task_id;
		waitDialog = new WaitDialog(getContext(), handler);
		waitDialog.show();
		new Thread() {
			public void run() {
				// Blocking call kept off the handler's thread; its boolean reaches finishSubmit
				// through msg.obj.
				boolean complete = Feedback.submit();

				Message msg = new Message();
				msg.what = TaskMessage.TASK_COMP.ordinal();
				msg.obj = complete;
				msg.arg1 = id;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * On success this leaves the screen, empties both fields and disables submit; on failure the
	 * fields are kept so the user can retry.
	 */
	private void finishSubmit(boolean complete) {
		if (complete) {
			back();

			EditText editContact = findViewById(R.id.feedback_contact);
			EditText editContext = findViewById(R.id.feedback_context);

			editContact.setText("");
			editContext.setText("");
			findViewById(R.id.btn_submit).setEnabled(false);

			showToast(R.string.feedback_tip);
		} else {
			showToast(R.string.search_line_failed);
		}
	}

	public void show(LayoutType preType) {
		super.show(preType);
	}

	@Override
	public void show() {
		super.show();
	}
}
