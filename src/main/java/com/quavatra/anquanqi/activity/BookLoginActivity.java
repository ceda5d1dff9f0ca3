/*
 * Shows a screen whose download button fetches an APK through the system DownloadManager and then
 * opens the package installer for it. The click handler builds and enqueues the request, stores
 * the task id and manager in fields, records an analytics event and registers a completion
 * receiver. When any download finishes, the receiver calls checkDownloadStatus, which looks up the
 * stored task id and calls installAPK only on success. The receiver must therefore fire only after
 * a click has set mTaskId and downloadManager.
 */
package com.quavatra.anquanqi.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.CommonData;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;

public class BookLoginActivity extends BaseSwipeBackActivity {
    private Button btnDownload;
    private ImageView imgBack;

    private Context mContext;
    /**
     * Set only inside the download click handler; checkDownloadStatus reads both and relies on a
     * download having been enqueued first.
     */
    private DownloadManager downloadManager;
    private final String apkUrl = "https://download.example/apk/doukou.apk";
    private long mTaskId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = BookLoginActivity.this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_login);

        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        btnDownload = (Button) findViewById(R.id.btnDownload);
        imgBack = (ImageView) findViewById(R.id.imgBack);
    }

    private void initData() {

    }

    private void bindListener() {
        imgBack.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                BookLoginActivity.this.finish();
            }
        });

        btnDownload.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
                request.setAllowedOverRoaming(false);
                //设置文件类型，可以在下载结束后自动打开该文件
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                // The MIME type comes from the URL's extension, so a URL ending in ".apk" maps
                // through the lookup of "apk".
                String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(apkUrl));
                request.setMimeType(mimeString);
                //在通知栏中显示，默认就是显示的
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                request.setVisibleInDownloadsUi(true);
                // The file name here must match the File that checkDownloadStatus builds, or the
                // installer step finds nothing.
                request.setDestinationInExternalFilesDir(mContext, null, "doukou.apk");
                downloadManager = (DownloadManager) mContext.getSystemService(DOWNLOAD_SERVICE);
                // enqueue returns the id that checkDownloadStatus later filters on.
                mTaskId = downloadManager.enqueue(request);
                MobclickAgent.onEvent(mContext, "doukou_down");

                //监听下载完成
                mContext.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
        });
    }

    private void checkDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(mTaskId);//筛选下载任务，传入任务ID，可变参数
        Cursor c = downloadManager.query(query);
        // An empty cursor means the task is unknown and nothing happens; only STATUS_SUCCESSFUL
        // leads to an action.
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    //下载完成安装APK
                    installAPK(new File(mContext.getExternalFilesDir(null), "doukou.apk"));
                    break;
                case DownloadManager.STATUS_FAILED:
                    break;
            }
        }
    }


    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkDownloadStatus();
        }
    };

    //安装应用的流程
    protected void installAPK(File file) {
        // A missing file ends the install silently, with no message to the user.
        boolean result = file.exists();
        if (!result) {
            return;
        }

        final String apath = file.getPath();
        // Runs chmod 644 on the file before the installer reads it; the started process is not
        // waited on.
        setPermission(apath);

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //判断是否是AndroidN以及更高的版本
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(mContext, CommonData.PACKAGENAME + ".fileprovider", file);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            mContext.startActivity(intent);
            MobclickAgent.onEvent(mContext, "doukou_install");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public static void setPermission(String path) {
        String[] command = {"chmod", "644", path};
        Runtime runtime = Runtime.getRuntime();
        try {
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
