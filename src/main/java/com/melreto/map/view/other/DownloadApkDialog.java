/*
 * Offers an app update from a dialog, with the work starting when the update view is clicked. If
 * the app's files folder already holds an archive with the requested version code and the same
 * signing certificates as the installed app, that file is handed over at once. Otherwise the
 * dialog downloads from Url.android() into that folder and shows progress. Success dismisses the
 * dialog and passes the verified file path to the callback. A failed signature check or a download
 * error re-enables the update view so the user can retry. mDownloadRequest is shared by start and
 * both cancel paths: it is set when a download starts and cleared on finish, error or cancel.
 */
package com.melreto.map.view.other;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melreto.map.R;
import com.melreto.map.net.Url;
import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.download.DownloadListener;
import com.yolanda.nohttp.download.DownloadRequest;

import java.util.Arrays;
import java.util.HashSet;

public class DownloadApkDialog extends Dialog {

    // Member Variables
    private Callback mCallback;
    private TextView mContentTextView;
    private TextView mUpdateTextView;
    private TextView mProgressTextView;
    private ProgressBar mProgressBar;
    private DownloadRequest mDownloadRequest;
    /**
     * Total byte count reported when the download starts. It is the denominator of the progress
     * text and stays 0 until the first onStart.
     */
    private long mTotalCount;
    /**
     * Version code that a previously downloaded archive must carry to be reused without a new
     * download.
     */
    private int mVersionCode;

    public DownloadApkDialog(Context context, int versionCode, Callback callback) {
        super(context, R.style.TranslucentDialog);

        mVersionCode = versionCode;

        setContentView(R.layout.download_apk);

        // The context must be an Activity, or this cast throws ClassCastException.
        setOwnerActivity((Activity) context);

        Window window = getWindow();
        if (window != null) {
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        mCallback = callback;

        mContentTextView = findViewById(R.id.content);
        mUpdateTextView = findViewById(R.id.update);
        mProgressTextView = findViewById(R.id.progress);
        mProgressBar = findViewById(R.id.progressbar);

        mTotalCount = 0;

        // Handles back presses and outside touches. Cancelling stops the running request, and
        // clearing the field leaves start free to create a fresh one.
        setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                if (mDownloadRequest != null) {
                    mDownloadRequest.cancel();
                    mDownloadRequest = null;
                }
                mCallback.onCancel();
            }
        });

        // This button dismisses instead of cancelling, so the cancel listener above does not run.
        // That is why the request cleanup is repeated here and onCancel is reported only once.
        View cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mDownloadRequest != null) {
                    mDownloadRequest.cancel();
                    mDownloadRequest = null;
                }
                dismiss();
                mCallback.onCancel();
            }
        });

        mUpdateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Each click starts one check-or-download pass; start disables this view first, so
                // a second pass cannot be queued while one is running.
                start();
            }
        });
    }

    private void start() {

        // Stays disabled until a failed signature check or a download error re-enables it; on
        // success the dialog is dismissed instead.
        mUpdateTextView.setEnabled(false);
        mContentTextView.setText(getContext().getResources().getText(R.string.download_in_progress));

        final String folder = getContext().getApplicationContext().getFilesDir().getAbsolutePath();

        PackageManager pm = getContext().getPackageManager();
        // Looks for an earlier download at the fixed path folder + "/shjtmap.apk".
        // getPackageArchiveInfo returns null when the file is missing or cannot be parsed as a
        // package, which sends control to the download branch.
        PackageInfo packageInfo = pm.getPackageArchiveInfo(folder + "/shjtmap.apk", PackageManager.GET_ACTIVITIES);
        // A cached file is reused only when all three checks pass. For example, with requested
        // version 12, a cached archive of version 12 from the same signer skips the network, while
        // a cached 11 or a different signer triggers a download.
        if (packageInfo != null && packageInfo.versionCode == mVersionCode && isSignedAsInstalled(folder + "/shjtmap.apk")) {
            mContentTextView.setText(getContext().getResources().getText(R.string.download_finish));
            // As after a download: dismissed, so onCancel does not follow the success.
            dismiss();
            // The cached path goes out exactly as a downloaded one would, so callers can't tell
            // the two cases apart.
            mCallback.onSuccess(folder + "/shjtmap.apk");
        } else {
            // The request is kept in the field so that either cancel path can stop it while it
            // runs.
            mDownloadRequest = NoHttp.createDownloadRequest(Url.android(), folder, true);
            // A new queue is created on each pass, and the request is added with what = 0, a value
            // the listener never reads.
            NoHttp.newDownloadQueue().add(0, mDownloadRequest, new DownloadListener() {

                @Override
                public void onStart(final int what, final boolean isResume, final long rangeSize, final Headers responseHeaders, final long allCount) {
                    // Stored for the progress text, because onProgress only receives the bytes
                    // done so far.
                    mTotalCount = allCount;
                    mContentTextView.setText(getContext().getResources().getText(R.string.download_in_progress));
                    mProgressTextView.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(0);
                }

                @Override
                public void onProgress(final int what, final int progress, final long fileCount) {
                    mProgressBar.setProgress(progress);
                    // Shows sizes in KiB using integer division. For example, 1,536,000 of
                    // 3,072,000 bytes shows as 1500 and 3000.
                    mProgressTextView.setText(getContext().getString(R.string.download_progress_format, fileCount / 1024, mTotalCount / 1024));
                }

                @Override
                public void onFinish(final int what, String filePath) {
                    // The fresh file must pass the same signer check as a cached one. A mismatch
                    // is handled exactly like a download error, so the file is never passed on.
                    if (!isSignedAsInstalled(filePath)) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mContentTextView.setText(getContext().getResources().getText(R.string.download_failed));
                        mProgressTextView.setVisibility(View.GONE);
                        mUpdateTextView.setEnabled(true);
                        mDownloadRequest = null;
                        return;
                    }
                    mProgressTextView.setVisibility(View.GONE);
                    mContentTextView.setText(getContext().getResources().getText(R.string.download_finish));
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mDownloadRequest = null;
                    // Dismissing rather than cancelling means the callback receives onSuccess
                    // without a following onCancel.
                    dismiss();
                    mCallback.onSuccess(filePath);
                }

                @Override
                public void onCancel(final int what) {
                }

                @Override
                public void onDownloadError(final int what, final Exception exception) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mContentTextView.setText(getContext().getResources().getText(R.string.download_failed));
                    mProgressTextView.setVisibility(View.GONE);
                    mUpdateTextView.setEnabled(true);
                    mDownloadRequest = null;
                }
            });
        }
    }

    /**
     * Returns true only when the archive parses, declares this app's package name, has at least
     * one signature, and its signature set equals the installed package's. A null path, an
     * unparsable file, or a lookup failure gives false.
     */
    private boolean isSignedAsInstalled(final String filePath) {
        if (filePath == null) {
            return false;
        }
        PackageManager pm = getContext().getPackageManager();
        String packageName = getContext().getPackageName();
        PackageInfo archive = pm.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
        if (archive == null || !packageName.equals(archive.packageName) || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            Signature[] installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            // Comparing as sets ignores order and duplicates, so signatures [A, B] match [B, A].
            return installed != null && new HashSet<>(Arrays.asList(installed)).equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Interface
    public interface Callback {
        /**
         * The path always points to a file that has passed isSignedAsInstalled, whether it was
         * cached or just downloaded.
         */
        void onSuccess(final String filePath);
        void onCancel();
    }
}
