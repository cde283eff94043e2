// Stand-in for the NoHttp library, written from the app's calls.
package com.yolanda.nohttp.download;

import com.yolanda.nohttp.Headers;

/**
 * Called on the main thread. progress is a percentage of allCount (0 while the length is
 * unknown), fileCount the bytes written so far.
 */
public interface DownloadListener {
	void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount);

	void onProgress(int what, int progress, long fileCount);

	void onFinish(int what, String filePath);

	void onCancel(int what);

	void onDownloadError(int what, Exception exception);
}
