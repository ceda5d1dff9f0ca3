/*
 * Downloads an APK from a URL into a file named after the URL's hash and then starts the package
 * installer for it. Two entry points share one download engine: downAndInstallApk shows a progress
 * dialog and starts at once, while downAdApk asks for confirmation first and reports progress in a
 * notification. Each download runs on a new thread with up to three attempts, writes to a
 * temporary ".tem" file and renames it when complete. Progress and results are posted to mHandler,
 * which updates the UI and launches installation, while the downloading and interceptFlag fields
 * let the UI side stop the worker early.
 */
package com.quavatra.base.util;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.quavatra.base.R;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.view.DialogPwdin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 类描述：下载更新并安装
 */
public class UpdateManager {

    /**
     * Message codes sent from the download threads to mHandler; the first four belong to the
     * dialog flow and the ad codes to the notification flow, though errors in both flows reuse
     * SDCARD_NO_SPACE and NET_ERROR_STR.
     */
    private static final int DOWN_UPDATE = 1;
    private static final int DOWN_OVER = 2;
    private static final int SDCARD_NO_SPACE = 3;
    private static final int NET_ERROR_STR = 4;

    private static final int AD_DOWN_UPDATE = 5;
    private static final int AD_DOWN_OVER = 6;

    private String apkUrl;// 下载地址
    private String savePath;// apk保存路径
    private String saveFileName;// apk完整保存路径
    private int progress;// 当前进度
    /**
     * Set only by the dialog's cancel button; it suppresses the completion message if the worker
     * finishes anyway.
     */
    private boolean interceptFlag = false;// 用户取消下载
    private Context mContext;// 上下文
    private Dialog downloadDialog;
    private ProgressBar mProgress;
    private TextView hadText;
    private Button cancelButton;
    private TextView topView;
    private Thread downLoadThread;
    /**
     * Connection of the current attempt, kept in a field so releaseConn and the retry loop can
     * disconnect it; it is replaced on every attempt.
     */
    private HttpURLConnection downloadConn;
    /**
     * Cleared to ask the running worker to stop; the read loop checks it before every chunk and
     * deletes the temp file when it is false.
     */
    private boolean downloading = false;
    /**
     * Created once by showNotice; its existence also marks that the notification download has
     * already been started on this instance.
     */
    private NotificationCompat.Builder builder;
    private NotificationManager manager;

    public UpdateManager(Context context) {
        this.mContext = context;
        // Used to post and cancel the progress notification, always under id 1.
        manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * 下载并安装最新的apk
     */
    public void downAndInstallApk(String apkUrl, boolean isMustUpdate) {
        savePath = CommonData.ALBUM_PATH;
        this.apkUrl = apkUrl;
        // The file name is the URL's hashCode, so repeat downloads of the same URL reuse the same
        // path; for example a hash of -1234 gives savePath + "-1234.apk".
        saveFileName = savePath
                + String.valueOf(apkUrl.hashCode()) + ".apk";
        // 显示下载进度条dialog
        showDownloadDialog(isMustUpdate);
    }

    /**
     * 显示下载进度条dialog
     */
    private void showDownloadDialog(boolean isMustUpdate) {
        // 构造软件下载对话框
        downloadDialog = new Dialog(mContext, R.style.MyDialog);
        // 给下载对话框增加进度条
        downloadDialog.setContentView(R.layout.progress);
        topView = (TextView) downloadDialog.findViewById(R.id.progress_top);
        // A forced update and an optional download differ only in the title text shown above the
        // bar.
        if (isMustUpdate) {
            topView.setText(R.string.updatetitle);
        } else {
            topView.setText(R.string.downloadapk);
        }
        mProgress = (ProgressBar) downloadDialog.findViewById(R.id.progress);
        hadText = (TextView) downloadDialog.findViewById(R.id.progress_had);
        hadText.setText("已完成0%");
        cancelButton = (Button) downloadDialog
                .findViewById(R.id.progress_button);
        // Cancelling dismisses the dialog and clears downloading, so the worker's loop deletes the
        // temp file and returns; interceptFlag also blocks DOWN_OVER if the loop had already
        // finished.
        cancelButton.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                downloadDialog.dismiss();
                interceptFlag = true;
                downloading = false;
            }
        });
        // Back presses and outside touches cannot close the dialog, so the cancel button is the
        // only way to stop the download from it.
        downloadDialog.setCancelable(false);
        downloadDialog.show();
        // 下载文件
        downloadApk();
    }

    /**
     * Uses the same target path as downAndInstallApk, but the download starts only after the user
     * confirms in a DialogPwdin prompt, and progress goes to a notification instead of a dialog.
     */
    public void downAdApk(String apkUrl) {
        savePath = CommonData.ALBUM_PATH;
        this.apkUrl = apkUrl;
        saveFileName = savePath
                + String.valueOf(apkUrl.hashCode()) + ".apk";
        final DialogPwdin netDialog = new DialogPwdin(mContext);
        if (!netDialog.isShowing()) {
            netDialog.show();
        }
        netDialog.setDialogTitle(
                mContext.getResources().getString(R.string.app_tip), null);

        TextView view = new TextView(mContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        view.setText(mContext.getResources().getString(R.string.is_download));
        view.setVisibility(View.VISIBLE);
        view.setTextSize(16);

        netDialog.rightButton.setText(R.string.dialog_button_ok);
        // Confirming posts the notification and starts the download before the prompt closes;
        // cancelling just closes it.
        netDialog.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotice();
                netDialog.dismiss();
            }
        });

        netDialog.leftButton.setText(R.string.dialog_button_cancel);
        netDialog.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                netDialog.dismiss();
            }
        });

        netDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        // The center area is emptied before the message view is added, so only the prompt text
        // shows there.
        netDialog.getCenterView().removeAllViews();
        netDialog.addCenterView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void showNotice() {
        // Guarded by the builder, so on one instance only the first confirmation starts a
        // download; later calls do nothing.
        if (builder == null) {
            builder = new NotificationCompat.Builder(mContext);
            builder.setContentTitle(mContext.getString(R.string.downloadapk));
            builder.setSmallIcon(R.drawable.ic_logo);
            Resources res = mContext.getResources();
            Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.ic_logo);
            builder.setLargeIcon(bmp);
            // Starts a determinate bar at 0 of 100, which AD_DOWN_UPDATE later advances.
            builder.setProgress(100, 0, false);
            builder.setAutoCancel(true);
            manager.notify(1, builder.build());
            downloadAdApk();
        }
    }

    private void downloadAdApk() {
        // The flag must be set before the thread starts, since the read loop stops as soon as it
        // sees it false.
        downloading = true;
        downLoadThread = new Thread(downLoadAdRunnable);
        downLoadThread.start();
    }

    /**
     * 下载apk文件
     */
    private void downloadApk() {
        downloading = true;
        downLoadThread = new Thread(downLoadFileRunnable);
        downLoadThread.start();
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that built
     * this UpdateManager; all view and notification updates from the workers go through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_UPDATE:
                    // progress is written by the worker thread just before each message and read
                    // here.
                    mProgress.setProgress(progress);
                    hadText.setText("下载进度：" + progress + "%");
                    break;
                case DOWN_OVER:
                    if (downloadDialog != null) {
                        downloadDialog.dismiss();
                    }
                    // Records the welcome version through RhythmUtil before handing off to the
                    // installer.
                    RhythmUtil.saveValue("first_welcome_version", CommonData.FIRST_WELCOME_VERSION);
                    installApk();
                    break;
                case SDCARD_NO_SPACE:
                    if (downloadDialog != null) {
                        downloadDialog.dismiss();
                    }
                    break;
                case NET_ERROR_STR:
                    if (downloadDialog != null) {
                        downloadDialog.dismiss();
                    }

                    break;
                case AD_DOWN_UPDATE:
                    // Rebuilds and reposts the notification under id 1 so the bar and the text
                    // advance together.
                    builder.setContentText("下载进度：" + progress + "%");
                    builder.setProgress(100, progress, false);
                    manager.notify(1, builder.build());
                    break;
                case AD_DOWN_OVER:
                    // Removes the progress notification before the installer opens with the path
                    // carried in msg.obj.
                    manager.cancel(1);
                    if (msg.obj != null) {
                        installApk(msg.obj.toString());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 下载文件线程
     */
    private Runnable downLoadFileRunnable = new Runnable() {
        @Override
        public void run() {
            // Up to three attempts; an attempt is retried only when it failed before any response
            // code was read, leaving respCode at -1.
            for (int i = 0; i < 3; i++) {
                int respCode = -1;
                try {
                    URL url = new URL(apkUrl);
                    downloadConn = (HttpURLConnection) url.openConnection();
                    downloadConn.setConnectTimeout(5 * 1000);

                    // Data goes to a .tem file first so saveFileName only appears once the
                    // download has completed; any leftover temp file from an earlier run is
                    // deleted.
                    String tempPath = saveFileName + ".tem";
                    File tempFile = new File(tempPath);
                    deleteFile(tempFile);

                    respCode = downloadConn.getResponseCode();
                    // getContentLength returns -1 when the length is unknown, and the loop below
                    // then reads until the end of the stream.
                    int length = downloadConn.getContentLength();
                    InputStream is = downloadConn.getInputStream();

                    FileOutputStream fos = new FileOutputStream(tempFile);
                    BufferedInputStream bis = new BufferedInputStream(is);

                    // Needs free external storage above twice the reported length; on failure the
                    // connection is released and the worker exits without retrying.
                    if (!readSDCard(length)) {
                        releaseConn();
                        mHandler.sendEmptyMessage(SDCARD_NO_SPACE);
                        return;
                    }

                    byte[] buffer = new byte[1024];
                    int count = 0, read = 0;
                    // With a known length the loop ends when count reaches it; with a length below
                    // zero it runs until read returns -1.
                    while (count < length || length < 0) {
                        // 下载被中断时删除临时文件
                        if (!downloading) {
                            deleteFile(tempFile);
                            return;
                        }
                        int surplus = length - count;
                        // Full 1024-byte reads are used while at least that much remains, and the
                        // tail is read into a buffer sized to what is left. For length 2500 with
                        // full reads, count goes 1024, then 2048, then a 452-byte tail brings it
                        // to 2500, giving progress 40, 81 and 100.
                        if (surplus >= 1024 || length < 0) {
                            read = is.read(buffer);
                            if (read == -1 && length < 0) {
                                break;
                            }
                            count = count + read;
                            fos.write(buffer, 0, read);
                            // 当前已下载的轮询百分比
                            progress = length > 0 ? (int) (count * 100L / length) : 0;
                            // Every chunk posts DOWN_UPDATE; with an unknown length progress stays
                            // 0.
                            mHandler.sendEmptyMessage(DOWN_UPDATE);
                            // 为了响应打断下载的快
                            Thread.sleep(1);
                        } else {
                            byte[] buf = new byte[surplus];
                            read = is.read(buf);
                            if (read != -1) {
                                count = count + read;
                                fos.write(buf, 0, read);
                                // 当前已下载的轮询百分比
                                progress = (int) (count * 100L / length);
                                mHandler.sendEmptyMessage(DOWN_UPDATE);
                            } else {
                                // End of stream before the expected length sets count to length,
                                // which ends the loop.
                                count = length;
                            }
                        }
                    }

                    // The streams are closed and the connection released before the rename;
                    // releaseConn also clears downloading.
                    fos.close();
                    bis.close();
                    is.close();

                    releaseConn();

                    // 更名文件
                    renameFile(tempPath, saveFileName);

                    // DOWN_OVER is posted only if the cancel button was not pressed.
                    if (!interceptFlag) {
                        // 下载完成
                        mHandler.sendEmptyMessage(DOWN_OVER);
                    }
                } catch (Exception e) {
                    // Failures with a response code, or on the last attempt, are final: an error
                    // is posted only if the download was not cancelled, then the connection is
                    // dropped and the temp file deleted.
                    if (i >= 2 || respCode != -1) {
                        if (downloading) {
                            mHandler.sendEmptyMessage(NET_ERROR_STR);
                        }
                        cancelAttechDownload();
                        e.printStackTrace();
                    }
                }
                // Any attempt that got a response code ends the loop, whether it succeeded or
                // failed.
                if (respCode != -1) {
                    downloading = false;
                    break;
                }
                // Before a retry the failed connection is dropped and the thread pauses briefly.
                try {
                    if (downloadConn != null) {
                        downloadConn.disconnect();
                        downloadConn = null;
                    }
                    Thread.sleep(1);
                } catch (Exception ex) {
                }
            }
        }
    };

    /**
     * Runs the same download loop as downLoadFileRunnable, with a longer connect timeout and
     * notification messages instead of dialog ones.
     */
    private Runnable downLoadAdRunnable = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < 3; i++) {
                int respCode = -1;
                try {
                    URL url = new URL(apkUrl);
                    downloadConn = (HttpURLConnection) url.openConnection();
                    downloadConn.setConnectTimeout(10 * 1000);

                    String tempPath = saveFileName + ".tem";
                    File tempFile = new File(tempPath);
                    deleteFile(tempFile);

                    respCode = downloadConn.getResponseCode();
                    int length = downloadConn.getContentLength();
                    InputStream is = downloadConn.getInputStream();

                    FileOutputStream fos = new FileOutputStream(tempFile);
                    BufferedInputStream bis = new BufferedInputStream(is);

                    if (!readSDCard(length)) {
                        releaseConn();
                        mHandler.sendEmptyMessage(SDCARD_NO_SPACE);
                        return;
                    }

                    byte[] buffer = new byte[1024];
                    int count = 0, read = 0;
                    while (count < length || length < 0) {
                        // 下载被中断时删除临时文件
                        if (!downloading) {
                            deleteFile(tempFile);
                            return;
                        }
                        int surplus = length - count;
                        if (surplus >= 1024 || length < 0) {
                            read = is.read(buffer);
                            if (read == -1 && length < 0) {
                                break;
                            }
                            // Notification updates are throttled: progress is recomputed and
                            // AD_DOWN_UPDATE posted only when the new percentage exceeds the
                            // stored one by more than 5. For example, with progress at 0 an update
                            // fires once count passes 6% of length.
                            count = count + read;
                            fos.write(buffer, 0, read);
                            // 进度增加超过5%才更新通知
                            if ((count * 100L / length) - progress > 5) {
                                // 当前已下载的轮询百分比
                                progress = (int) (((float) count / length) * 100);
                                mHandler.sendEmptyMessage(AD_DOWN_UPDATE);
                            }
                            // 为了响应打断下载的快
                            Thread.sleep(1);
                        } else {
                            byte[] buf = new byte[surplus];
                            read = is.read(buf);
                            if (read != -1) {
                                count = count + read;
                                fos.write(buf, 0, read);
                                // 当前已下载的轮询百分比
                                progress = (int) (((float) count / length) * 100);
                                // Every tail read posts an update, so the notification reaches its
                                // last percentage even though full chunks are throttled.
                                mHandler.sendEmptyMessage(AD_DOWN_UPDATE);
                            } else {
                                count = length;
                            }
                        }
                    }
                    fos.close();
                    bis.close();
                    is.close();

                    releaseConn();
                    // 更名文件
                    renameFile(tempPath, saveFileName);
                    if (!interceptFlag) {
                        // 下载完成
                        Message msg = mHandler.obtainMessage();
                        // The saved path travels in the message so the handler installs exactly
                        // that file.
                        msg.obj = saveFileName;
                        msg.what = AD_DOWN_OVER;
                        mHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    if (i >= 2 || respCode != -1) {
                        if (downloading) {
                            mHandler.sendEmptyMessage(NET_ERROR_STR);
                        }
                        cancelAttechDownload();
                        e.printStackTrace();
                    }
                }
                if (respCode != -1) {
                    downloading = false;
                    break;
                }
                try {
                    if (downloadConn != null) {
                        downloadConn.disconnect();
                        downloadConn = null;
                    }
                    Thread.sleep(1);
                } catch (Exception ex) {
                }
            }
        }
    };

    /**
     * Deletes a file, or a directory after recursively deleting its contents; does nothing if the
     * path does not exist.
     */
    private void deleteFile(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            file.delete();
        }
    }

    /**
     * 检查SDCARD的空间大小.是否够用
     *
     * @param fileSize 文件大小（字节）
     * @return true - 空闲空间大于文件大小的两倍, false - 不足
     */
    private boolean readSDCard(int fileSize) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            long availSize = blockSize * availCount;// 空闲
            // The two-times margin means a 10,000,000-byte APK needs more than 20,000,000 free
            // bytes. An unknown length of -1 compares against -2, so any mounted storage passes,
            // while unmounted storage always fails.
            if (availSize > fileSize * 2) {
                return true;
            }
        }
        return false;
    }

    private void releaseConn() {
        // Clearing downloading here also stops a running read loop on its next chunk.
        downloading = false;
        if (downloadConn != null) {
            downloadConn.disconnect();
            downloadConn = null;
        }
    }

    private void renameFile(String srcPath, String disPath) {
        File srcFile = new File(srcPath);
        if (srcFile.exists() && srcFile.isFile()) {
            // Only an existing regular file is moved to disPath.
            srcFile.renameTo(new File(disPath));
        }
    }

    /**
     * 取消下载,并关闭连接
     */
    private void cancelAttechDownload() {
        releaseConn();
        // savePath is cleared after the delete, so a second call only releases the connection.
        if (savePath != null) {
            deleteFile(new File(saveFileName + ".tem"));
            savePath = null;
        }
    }

    /**
     * 安装apk
     */
    private void installApk(String filePath) {
        File apkFile = new File(filePath);
        if (!apkFile.exists()) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file://" + apkFile.toString()),
                "application/vnd.android.package-archive");
        mContext.startActivity(i);
    }

    /**
     * 安装apk
     */
    private void installApk() {
        // Does nothing if the download left no file at saveFileName.
        File apkfile = new File(saveFileName);
        if (!apkfile.exists()) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the install start from a context that is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                "application/vnd.android.package-archive");
        mContext.startActivity(i);
    }

}
