/*
 * A dialog shown while a background task runs. It does not stop the task itself: the back key
 * becomes a USER_CANCEL message posted to the owner's handler, which decides what to do and
 * dismisses the dialog. The second constructor also sets the description text.
 */
package com.melreto.map;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;

public class WaitDialog extends Dialog
{
	/**
	 * Must not be null, since a back key press sends to it.
	 */
	private Handler handler = null;
	
	public WaitDialog(Context context, Handler handler)
	{
		super(context, R.style.CommDialog);
		this.handler = handler;

		setContentView(R.layout.wait_dialog);
	}
	
	public WaitDialog(Context context, Handler handler, String desc)
	{
		super(context, R.style.CommDialog);
		this.handler = handler;

		setContentView(R.layout.wait_dialog);
		
		TextView textView = findViewById(R.id.desc);
		textView.setText(desc);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result = false;
		
        // Back is consumed and reported as true instead of reaching the superclass, so the owner,
        // not this method, closes the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) { 
        	Message message = new Message();
        	message.what = TaskMessage.USER_CANCEL.ordinal();
        	handler.sendMessage(message);
        	result = true;
        }
        else {
        	result = super.onKeyDown(keyCode, event);
        }
        
        return result;
    } 
}
