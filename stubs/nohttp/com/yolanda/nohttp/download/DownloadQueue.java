// Stand-in for the NoHttp library, written from the app's calls.
package com.yolanda.nohttp.download;

import android.os.Handler;
import android.os.Looper;

import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.NoHttp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadQueue {
	private static final Pattern kFileName = Pattern.compile("filename\\s*=\\s*\"?([^\";]+)");

	private final Executor mExecutor = NoHttp.executor(1);
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Downloads into the request's folder, naming the file from the answer's Content-Disposition,
	 * else from the last segment of the URL. After cancel() only onCancel comes.
	 */
	public void add(final int what, final DownloadRequest request, final DownloadListener listener) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				File file = null;
				try {
					file = download(what, request, listener);
				} catch (final Exception e) {
					deliver(request, new Runnable() {
						@Override
						public void run() {
							listener.onDownloadError(what, e);
						}
					});
				}
				if (request.mCanceled || file == null) {
					if (file != null) {
						file.delete();
					}
					if (request.mCanceled) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								listener.onCancel(what);
							}
						});
					}
					return;
				}
				final String path = file.getAbsolutePath();
				deliver(request, new Runnable() {
					@Override
					public void run() {
						listener.onFinish(what, path);
					}
				});
			}
		});
	}

	private File download(final int what, DownloadRequest request, final DownloadListener listener) throws IOException {
		HttpURLConnection connection = NoHttp.open(request.mUrl);
		try {
			int code = connection.getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP " + code);
			}
			String disposition = connection.getHeaderField("Content-Disposition");
			Matcher matcher = kFileName.matcher(disposition != null ? disposition : "");
			String name = matcher.find() ? matcher.group(1).trim() : new URL(request.mUrl).getPath();
			File file = new File(request.mFolder, new File(name).getName());
			final Headers headers = new Headers(connection.getHeaderFields());
			final long total = connection.getContentLengthLong();
			deliver(request, new Runnable() {
				@Override
				public void run() {
					// onStart always reports a fresh download from byte 0, with isResume false and
					// rangeSize 0, whereas NoHttp reports the resumed range when it continues a
					// partial file.
					listener.onStart(what, false, 0, headers, total);
				}
			});
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long count = 0;
				int percent = -1;
				for (int n; !request.mCanceled && (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					count += n;
					final int progress = total > 0 ? (int) (count * 100 / total) : 0;
					final long fileCount = count;
					if (progress != percent) {
						percent = progress;
						deliver(request, new Runnable() {
							@Override
							public void run() {
								listener.onProgress(what, progress, fileCount);
							}
						});
					}
				}
			} catch (IOException e) {
				file.delete();
				throw e;
			} finally {
				out.close();
				in.close();
			}
			return file;
		} finally {
			connection.disconnect();
		}
	}

	private void deliver(final DownloadRequest request, final Runnable callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!request.mCanceled) {
					callback.run();
				}
			}
		});
	}
}
