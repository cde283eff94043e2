/*
 * Edits an hour and a minute in two text fields. Text watchers keep typed two-digit values within
 * clock range, and leaving a field empty restores the last accepted value. The increment and
 * decrement buttons wrap around. OK runs update and then hides the keyboard and dismisses; Cancel
 * only hides the keyboard and dismisses.
 */
package com.melreto.map.view.other;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.melreto.map.R;

/**
 * Dialog for editing an hour and a minute. The fields are written back only when OK is pressed,
 * and then OnListener gets them.
 */
public class TimeDialog extends Dialog 
{
	public interface OnListener 
	{
		public abstract void onSelect(int hour, int minute);
	}
	
	private OnListener listener = null;
	/**
	 * Last accepted values. They are the fallback when a field is left empty on focus loss, and
	 * they are what update reports when a field is empty or out of range.
	 */
	private int tran_hour;
	private int tran_minute;
	
	public TimeDialog(Context context, int hour, int minute, OnListener listener)
	{
		super(context, R.style.TranslucentDialog);
		this.listener = listener;
		tran_hour = hour;
		tran_minute = minute;

		setContentView(R.layout.time_dialog);
		
		EditText editText = findViewById(R.id.hour);
		editText.setText(Integer.toString(tran_hour));
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				// Drops the second digit when the pair exceeds 23. Typing 2 then 5 gives "25", and
				// deleting index 1 leaves "2".
				if (editable.length() == 2) {
					int time = Integer.parseInt(editable.toString());
					if (time > 23) {
						editable.delete(1, 2);
					}
				}
			}
		});
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText editText = (EditText)v;
				// Selecting all on focus lets the next keystroke replace the value.
				if (hasFocus) {
					editText.selectAll();
				}
				else {
					// An empty field on focus loss shows the last accepted hour again.
					if (editText.getText().length() == 0)
						editText.setText(Integer.toString(tran_hour));
				}
			}
		});
		
		editText = findViewById(R.id.minute);
		editText.setText(Integer.toString(tran_minute));
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				if (editable.length() == 2) {
					int time = Integer.parseInt(editable.toString());
					// Same rule with 59: typing 6 then 7 gives "67", which is cut back to "6".
					if (time > 59) {
						editable.delete(1, 2);
					}
				}
			}
		});
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText editText = (EditText)v;
				if (hasFocus) {
					editText.selectAll();
				}
				else {
					if (editText.getText().length() == 0)
						editText.setText(Integer.toString(tran_minute));
				}
			}
		});
		
		findViewById(R.id.hour_inc).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				incHour();
			}
		});
		findViewById(R.id.minute_inc).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				incMinute();
			}
		});
		findViewById(R.id.hour_dec).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				decHour();
			}
		});
		findViewById(R.id.minute_dec).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				decMinute();
			}
		});

		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// update runs before dismiss, so the listener gets the parsed values while the
				// fields still exist.
				update();

				hideKeyboard();
				dismiss();
			}
		});
		
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				dismiss();
			}
		});
	}
	
	/**
	 * An empty or out-of-range field leaves its stored value unchanged. onSelect is called either
	 * way, so listener must not be null.
	 */
	private void update()
	{
		EditText editText = findViewById(R.id.hour);
		String str = editText.getText().toString();
		if (str.length() > 0) {
			int val = Integer.parseInt(str);
			if (val > -1 && val < 24) {
				tran_hour = val;
			}
		}
		
		editText = findViewById(R.id.minute);
		str = editText.getText().toString();
		if (str.length() > 0) {
			int val = Integer.parseInt(str);
			if (val > -1 && val < 60) {
				tran_minute = val;
			}
		}
		
		listener.onSelect(tran_hour, tran_minute);
	}
	
	/**
	 * The focused field, hour or minute, loses focus before the soft keyboard is hidden for its
	 * window.
	 */
	private void hideKeyboard()
	{
		View view = getCurrentFocus();
		if (view != null) {
			view.clearFocus();
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	private void incHour()
	{
		EditText editText = findViewById(R.id.hour);
		// Focusing first moves focus off the other field, which triggers its empty-field restore,
		// and lets selectAll highlight the new value.
		editText.requestFocus();
		
		String str = editText.getText().toString();
		// An empty field counts as 23, so one increment wraps it to 0. Likewise "23" plus 1 gives
		// 24, which becomes 0.
		if (str.length() == 0) {
			str = "23";
		}
		int time = Integer.parseInt(str);
		time += 1;
		if (time == 24) {
			time = 0;
		}
		editText.setText(Integer.toString(time));
		editText.selectAll();
	}
	
	private void incMinute()
	{
		EditText editText = findViewById(R.id.minute);
		editText.requestFocus();
		
		String str = editText.getText().toString();
		if (str.length() == 0) {
			// An empty field counts as 59, so one increment wraps it to 0.
			str = "59";
		}
		int time = Integer.parseInt(str);
		time += 1;
		if (time == 60) {
			time = 0;
		}
		editText.setText(Integer.toString(time));
		editText.selectAll();
	}
	
	private void decHour()
	{
		EditText editText = findViewById(R.id.hour);
		editText.requestFocus();
		
		String str = editText.getText().toString();
		if (str.length() == 0) {
			// An empty field counts as 1, so one decrement gives 0. A field at "0" drops to -1 and
			// wraps to 23.
			str = "1";
		}
		int time = Integer.parseInt(str);
		time -= 1;
		if (time == -1) {
			time = 23;
		}
		editText.setText(Integer.toString(time));
		editText.selectAll();
	}
	
	private void decMinute()
	{
		EditText editText = findViewById(R.id.minute);
		editText.requestFocus();
		
		String str = editText.getText().toString();
		if (str.length() == 0) {
			// An empty field counts as 1, so one decrement gives 0. A field at "0" wraps to 59.
			str = "1";
		}
		int time = Integer.parseInt(str);
		time -= 1;
		if (time == -1) {
			time = 59;
		}
		editText.setText(Integer.toString(time));
		editText.selectAll();
	}
}
