/*
 * Delays callbacks using one shared Timer thread, which after each delay posts an empty message to
 * a Handler that runs the callback on the scheduling thread. Once cancel has run, further execute
 * calls fail, because a cancelled java.util.Timer rejects new tasks.
 */
package com.melreto.map.tool;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class Scheduler {
	public interface OnCallBack {
		void onTimer();
	}
	
	private Timer mTimer = new Timer();
	
	/**
	 * Each task fires its own callback. The handler binds to the calling thread's Looper.
	 */
	public void execute(long delay, OnCallBack callBack) {
		final CallbackHandler handler = new CallbackHandler(callBack);
		
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The message code 0 is ignored; the message only serves to hop back to the
				// handler's thread.
				handler.sendEmptyMessage(0);
			}
		}, delay);
	}
	
	public void cancel() {
		mTimer.cancel();
	}
	
	private static class CallbackHandler extends Handler {
		private OnCallBack mCallBack;
		
		CallbackHandler(OnCallBack callBack) {
			mCallBack = callBack;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mCallBack.onTimer();
		}
	}
}
