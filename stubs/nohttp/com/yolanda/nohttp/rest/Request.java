// Stand-in for the NoHttp library, written from the app's calls.
package com.yolanda.nohttp.rest;

import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.RequestMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public abstract class Request<T> {
	private final String mUrl;
	private final RequestMethod mMethod;
	private final StringBuilder mForm = new StringBuilder();
	private volatile boolean mCanceled;

	protected Request(String url, RequestMethod method) {
		mUrl = url;
		mMethod = method;
	}

	/**
	 * A form field, sent url-encoded in the body of a POST.
	 */
	public void add(String key, String value) {
		try {
			mForm.append(mForm.length() > 0 ? "&" : "").append(URLEncoder.encode(key, "utf-8"))
					.append('=').append(URLEncoder.encode(value, "utf-8"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * No callback comes for this request afterwards.
	 */
	public void cancel() {
		mCanceled = true;
	}

	boolean isCanceled() {
		return mCanceled;
	}

	protected abstract T parse(byte[] body);

	/**
	 * The body of any HTTP answer, whatever its status; throws when the exchange fails.
	 */
	byte[] perform() throws IOException {
		HttpURLConnection connection = NoHttp.open(mUrl);
		try {
			connection.setRequestMethod(mMethod.name());
			if (mMethod == RequestMethod.POST) {
				byte[] form = mForm.toString().getBytes("utf-8");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				connection.setFixedLengthStreamingMode(form.length);
				OutputStream out = connection.getOutputStream();
				out.write(form);
				out.close();
			}
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					body.write(buffer, 0, n);
				}
				in.close();
			}
			return body.toByteArray();
		} finally {
			connection.disconnect();
		}
	}
}
