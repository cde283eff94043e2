/*
 * Runs the callback's onExecute on a background thread and then onFinish on the main thread. As
 * with any AsyncTask, each instance can be executed only once.
 */
package com.melreto.map.tool;

import android.os.AsyncTask;

public class Task extends AsyncTask<Integer, Integer, Boolean> {
	private final Callback mCallback;
	
	public Task(Callback callback) {
		mCallback = callback;
	}
	
	public void execute() {
		// The integer passed here is ignored; it only satisfies AsyncTask's varargs execute.
		execute(0);
	}
	
	@Override
	protected Boolean doInBackground(Integer... params) {
		mCallback.onExecute();
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		mCallback.onFinish();
	}
	
	public interface Callback {
		void onExecute();
		void onFinish();
	}
}
