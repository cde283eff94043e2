// Stand-in for the NoHttp library, written from the app's calls. There is no resuming: a download
// always replaces the file it names (the app asks for that with isDeleteOld).
package com.yolanda.nohttp.download;

public class DownloadRequest {
	final String mUrl;
	final String mFolder;
	volatile boolean mCanceled;

	public DownloadRequest(String url, String folder) {
		mUrl = url;
		mFolder = folder;
	}

	/**
	 * Stops the download; the listener then gets onCancel and the partial file is removed.
	 */
	public void cancel() {
		mCanceled = true;
	}
}
