// Stand-in for the NoHttp library, written from the app's calls: only the members the app uses,
// on java.net.HttpURLConnection.
package com.yolanda.nohttp;

import android.content.Context;

import com.yolanda.nohttp.cache.DBCacheStore;
import com.yolanda.nohttp.download.DownloadQueue;
import com.yolanda.nohttp.download.DownloadRequest;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.RequestQueue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NoHttp {
	private static int sConnectTimeout = 10 * 1000;
	private static int sReadTimeout = 10 * 1000;

	public static class Config {
		private int mConnectTimeout = sConnectTimeout;
		private int mReadTimeout = sReadTimeout;

		public Config setConnectTimeout(int timeout) {
			mConnectTimeout = timeout;
			return this;
		}

		public Config setReadTimeout(int timeout) {
			mReadTimeout = timeout;
			return this;
		}

		// There is no cache here, so the store only stands for the switch the app turns off.
		public Config setCacheStore(DBCacheStore cacheStore) {
			return this;
		}
	}

	public static void initialize(Context context, Config config) {
		sConnectTimeout = config.mConnectTimeout;
		sReadTimeout = config.mReadTimeout;
	}

	public static RequestQueue newRequestQueue() {
		return new RequestQueue();
	}

	public static Request<String> createStringRequest(String url) {
		return new Request<String>(url, RequestMethod.GET) {
			@Override
			protected String parse(byte[] body) {
				return new String(body, StandardCharsets.UTF_8);
			}
		};
	}

	public static Request<byte[]> createByteArrayRequest(String url) {
		return createByteArrayRequest(url, RequestMethod.GET);
	}

	public static Request<byte[]> createByteArrayRequest(String url, RequestMethod method) {
		return new Request<byte[]>(url, method) {
			@Override
			protected byte[] parse(byte[] body) {
				return body;
			}
		};
	}

	public static DownloadRequest createDownloadRequest(String url, String fileFolder, boolean isDeleteOld) {
		return new DownloadRequest(url, fileFolder);
	}

	public static DownloadQueue newDownloadQueue() {
		return new DownloadQueue();
	}

	/**
	 * A connection with the configured timeouts; used by the request and download queues.
	 */
	public static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(sConnectTimeout);
		connection.setReadTimeout(sReadTimeout);
		return connection;
	}

	/**
	 * A pool of daemon threads that end when idle, so the queues never keep the process alive.
	 */
	public static ThreadPoolExecutor executor(int threads) {
		ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					@Override
					public Thread newThread(Runnable runnable) {
						Thread thread = new Thread(runnable, "NoHttp");
						thread.setDaemon(true);
						return thread;
					}
				});
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}
}
