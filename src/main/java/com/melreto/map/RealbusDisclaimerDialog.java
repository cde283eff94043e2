/*
 * Shows a disclaimer dialog that must be closed with one of two buttons; each button dismisses it
 * and reports through OnClick whether the user asked not to see it again.
 */
package com.melreto.map;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class RealbusDisclaimerDialog extends Dialog {

	public interface OnClick {
		public void onClick(boolean doNotShow);
	}
	private OnClick click = null;
	
	public RealbusDisclaimerDialog(Context context, OnClick click) {
		super(context, R.style.CommDialog);
		this.click = click;
		
		this.setContentView(R.layout.realbus_disclaimer_dialog);
		
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				// The callback given to the constructor is called without a null check.
				RealbusDisclaimerDialog.this.click.onClick(false);
			}
		});
		
		findViewById(R.id.btn_do_not_show).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				RealbusDisclaimerDialog.this.click.onClick(true);
			}
		});
	}
	
	/**
	 * Left empty so the back key cannot close the dialog without an answer.
	 */
	public void onBackPressed() {
		
	}
}
