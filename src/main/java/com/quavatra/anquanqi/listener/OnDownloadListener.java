package com.quavatra.anquanqi.listener;

import com.quavatra.anquanqi.utils.DownLoadUtils;

/**
 * Reports how a DownLoadUtils task ended, passing the task back so callers can tell tasks apart.
 */
public interface OnDownloadListener {

    void  onDownloadComplete(DownLoadUtils downloadTask, Object o);
    void onDownloadError(DownLoadUtils downloadTask, Exception e);
}
