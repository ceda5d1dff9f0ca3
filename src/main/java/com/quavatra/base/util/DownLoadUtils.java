/*
 * Downloads one URL into a local file on the shared thread pool. It writes first to a sibling
 * ".tmp" file and renames that into place only after the whole body has been copied. start() is
 * the only entry point. download() runs on a pool thread and calls the listener from that same
 * thread, passing this instance so one listener can tell several downloads apart by getUrl(). Host
 * names are resolved through XDns with a 1500 ms limit.
 */
package com.quavatra.base.util;

import com.quavatra.base.listener.OnDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 在后台把一个地址下载到本地文件，结束后在下载线程上回调监听（完成时传回该文件）。
 */
public class DownLoadUtils {

    private final String url;
    private final File file;
    private final OnDownloadListener listener;

    public DownLoadUtils(String url, File file, OnDownloadListener listener) {
        this.url = url;
        this.file = file;
        this.listener = listener;
    }

    public String getUrl() {
        return url;
    }


    /**
     * Returns at once; each call queues another independent download of the same url to the same
     * file.
     */
    public void start() {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                download();
            }
        });
    }

    private void download() {
        // The temp path is the target path plus ".tmp", e.g. a.apk becomes a.apk.tmp. It therefore
        // sits in the same directory as the target, which the final rename relies on.
        File temp = new File(file.getAbsolutePath() + ".tmp");
        try {
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            OkHttpClient client = new OkHttpClient.Builder().dns(new XDns(1500)).build();
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            // Non-2xx statuses become an IOException, so they take the same cleanup and
            // onDownloadError path as network failures.
            if (!response.isSuccessful()) {
                response.close();
                throw new java.io.IOException("HTTP " + response.code() + " " + url);
            }
            InputStream in = response.body().byteStream();
            FileOutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                out.flush();
            } finally {
                out.close();
                response.close();
            }
            // 下载完整后才换成正式文件名，半截文件不会被当成已下载
            if (file.exists()) {
                file.delete();
            }
            if (!temp.renameTo(file)) {
                throw new java.io.IOException("rename failed: " + file);
            }
            if (listener != null) {
                listener.onDownloadComplete(this, file);
            }
        } catch (Exception e) {
            // Any failure, including a failed rename, removes the partial temp file. If the
            // failure came after the existing target was deleted, that target is gone as well.
            temp.delete();
            if (listener != null) {
                listener.onDownloadError(this, e);
            }
        }
    }
}
