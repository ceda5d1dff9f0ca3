/*
 * Receives a DownLoadUtils task's outcome: a result object on completion, or the exception on
 * error.
 */
package com.quavatra.base.listener;

import com.quavatra.base.util.DownLoadUtils;

public interface OnDownloadListener {

    void  onDownloadComplete(DownLoadUtils downloadTask, Object o);
    void onDownloadError(DownLoadUtils downloadTask, Exception e);
}
