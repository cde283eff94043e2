// Stand-in for the NoHttp library, written from the app's calls.
package com.yolanda.nohttp.rest;

public class Response<T> {
	private final T mResult;

	Response(T result) {
		mResult = result;
	}

	/**
	 * The parsed body; null after a failure.
	 */
	public T get() {
		return mResult;
	}
}
