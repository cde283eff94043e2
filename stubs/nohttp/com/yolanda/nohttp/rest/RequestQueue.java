// Stand-in for the NoHttp library, written from the app's calls.
package com.yolanda.nohttp.rest;

import android.os.Handler;
import android.os.Looper;

import com.yolanda.nohttp.NoHttp;

import java.util.concurrent.Executor;

public class RequestQueue {
	private final Executor mExecutor = NoHttp.executor(3);
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Runs the request on a worker thread and calls the listener on the main thread.
	 */
	public <T> void add(final int what, final Request<T> request, final OnResponseListener<T> listener) {
		post(request, new Runnable() {
			@Override
			public void run() {
				listener.onStart(what);
			}
		});
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (request.isCanceled()) {
					return;
				}
				Response<T> response;
				boolean succeed;
				try {
					response = new Response<>(request.parse(request.perform()));
					succeed = true;
				} catch (Exception e) {
					// A failed exchange gives a response that holds only a null result and drops
					// the exception, whereas NoHttp's failed response carries it.
					response = new Response<>(null);
					succeed = false;
				}
				final Response<T> result = response;
				final boolean answered = succeed;
				post(request, new Runnable() {
					@Override
					public void run() {
						if (answered) {
							listener.onSucceed(what, result);
						} else {
							listener.onFailed(what, result);
						}
						listener.onFinish(what);
					}
				});
			}
		});
	}

	private void post(final Request<?> request, final Runnable callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!request.isCanceled()) {
					callback.run();
				}
			}
		});
	}
}
