/*
 * Downloads the installer named by AppUpdate.getAPK() into memory on a worker thread, reporting to
 * the UI thread through handler. It then writes the file to external storage as shjtmap.apk and
 * opens the system installer only if the package name and signatures match the running app. The
 * worker posts what=0 with received and total byte counts for each chunk, what=1 with the buffered
 * stream on success, and what=2 on failure. The handler maps these to progress, complete and
 * failed. Clearing the volatile download flag stops the read loop, and cancelDown joins the worker
 * before dismissing.
 */
package com.melreto.map;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * 下载的对话框
 */
public class DownAppDialog extends Dialog {
    /**
     * Written on the UI thread and read by the worker, so it is volatile; stopDown and
     * continueDown are synchronized as well.
     */
    private volatile boolean download = false;
    private Thread thread = null;

    public DownAppDialog(Context context) {
        super(context, R.style.CommDialog);

        setContentView(R.layout.down_dialog);

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button stops repeated taps from starting a second worker; failed
                // enables it again.
                findViewById(R.id.btn_ok).setEnabled(false);

                startDown();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelDown();
            }
        });

        // The progress text stays hidden until the first progress message arrives.
        findViewById(R.id.id_prog).setVisibility(View.GONE);
    }

    /**
     * 停止下载
     */
    synchronized private void stopDown() {
        download = false;
    }

    /**
     * 判断是否继续下载
     *
     * @return 是否继续
     */
    synchronized private boolean continueDown() {
        return download;
    }

    private Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            // 0 means progress, 1 means finished data and 2 means failure; any other code is
            // ignored.
            if (msg.what == 0) {
                int size_recv = msg.arg1;
                int size_total = msg.arg2;

                progress(size_recv, size_total);
            } else if (msg.what == 1) {
                ByteArrayOutputStream arrayStream = (ByteArrayOutputStream) msg.obj;
                complete(arrayStream);
            } else if (msg.what == 2)
                failed();
        }
    };

    /**
     * 下载失败的处理过程
     */
    private void failed() {
        Button button = (Button) findViewById(R.id.btn_ok);
        button.setEnabled(true);
        // The text changes to a retry label, and the button can start a fresh download from byte
        // zero.
        button.setText("重新下载");
    }

    /**
     * 下载完成的操作
     * @param arrayStream 下载得到的数据
     */
    private void complete(ByteArrayOutputStream arrayStream) {
        String sdcard = Environment.getExternalStorageDirectory() + "/";

        String filename = sdcard + "shjtmap.apk";

        File file = new File(filename);
        OutputStream output = null;
        try {
            // If the file already exists, createNewFile returns false, and FileOutputStream then
            // overwrites it.
            file.createNewFile();
            output = new FileOutputStream(file);
            output.write(arrayStream.toByteArray());
            output.flush();
            // The stream is closed before the signature check so the package manager reads a
            // complete file; the second close in finally has no further effect.
            output.close();

            if (!hasMatchingSignature(filename)) {
                // A file that does not match is deleted and the dialog goes into the retry state.
                file.delete();
                failed();
                return;
            }

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            failed();
        } finally {
            try {
                if (output != null) output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 判断安装包与当前应用的包名和签名是否一致
     * @param archivePath 安装包路径
     * @return 是否一致
     */
    private boolean hasMatchingSignature(String archivePath) {
        PackageManager pm = getContext().getPackageManager();
        String packageName = getContext().getPackageName();
        // This is null when the file cannot be parsed as a package, which fails the check below.
        PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !packageName.equals(archive.packageName))
            return false;
        try {
            PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Arrays.equals compares element by element in order, so both packages must list the
            // same signatures in the same order.
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 取消下载
     */
    private void cancelDown() {
        // If no download is running, for example before the first tap or after a finish, the
        // dialog just closes.
        if (download) {
            stopDown();

            try {
                // Blocks the UI thread until the worker sees the cleared flag. That can take as
                // long as one pending read, bounded by the 5-second read timeout.
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        dismiss();
    }

    /**
     * 启动下载
     */
    private void startDown() {
        // Set before the thread starts so the loop's first check passes.
        download = true;

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                work();
            }
        });
        thread.start();
    }

    /**
     * 更新进度条
     * @param recv 已经完成的大小
     * @param total 总大小
     */
    private void progress(int recv, int total) {
        // Progress messages still queued after a cancel are ignored because download is already
        // false.
        if (download) {
            TextView textView = (TextView) findViewById(R.id.id_prog);

            textView.setVisibility(View.VISIBLE);

            // Uses integer kilobytes. For example, 150000 of 2048000 bytes shows "146k/2000k".
            String info = (recv / 1024) + "k/" + (total / 1024) + "k";
            textView.setText(info);
        }
    }

    /**
     * 后台进行下载的操作
     */
    private void work() {
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(AppUpdate.getAPK());
            conn = (HttpURLConnection) url
                    .openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            int responseCode = conn.getResponseCode();

            if (responseCode == 200) {
                // This is -1 when no Content-Length is sent; -1/1024 is 0 in Java, so the total
                // then shows as "0k".
                int total = conn.getContentLength();

                int recv = 0; //当前以及接受的数据大小

                inputStream = conn.getInputStream();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                byte[] bytes = new byte[8096];

                int len = 0;

                // The flag is checked before every read, so a cancel takes effect between chunks;
                // each chunk posts one progress message.
                while (continueDown() && (len = inputStream.read(bytes)) != -1) {
                    stream.write(bytes, 0, len);

                    recv += len;

                    Message message = new Message();
                    message.what = 0;
                    message.arg1 = recv;
                    message.arg2 = total;
                    handler.sendMessage(message);
                }

                inputStream.close();
                // Closing a ByteArrayOutputStream has no effect, so toByteArray still works on it
                // in complete.
                stream.close();


                // A cancelled download posts nothing, so the UI is left to cancelDown, which
                // dismisses the dialog.
                if (!download)
                    return;
                // A total of -1 means no length was sent; the loop then ended at the stream's end.
                else if (total != -1 && recv != total) {
                    // For example, a total of 2048000 with the stream ending at 2000000 is
                    // reported as a failure.
                    Message message = new Message();
                    message.what = 2;
                    handler.sendMessage(message);

                    return;
                }

                Message message = new Message();
                message.what = 1;
                message.obj = stream;
                handler.sendMessage(message);
            } else {
                Message message = new Message();
                message.what = 2;
                handler.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Message message = new Message();
            message.what = 2;
            handler.sendMessage(message);
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The connection is released on every path, including after a cancel or an exception.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Leaving this empty swallows the back key, so only the cancel button closes the dialog.
     */
    @Override
    public void onBackPressed() {
    }
}
