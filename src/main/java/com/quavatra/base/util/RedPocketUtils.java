/*
 * Reads the value saved under the "red_pocket" key on a pool thread, then posts it to the main
 * thread for the callback. The callback is always invoked later on the UI thread, never inside
 * requestPocket. It receives whatever RhythmUtil.getValue returns, unchanged.
 */
package com.quavatra.base.util;

import com.quavatra.base.listener.IHttpCallback;
import com.quavatra.base.BaseApplication;

/**
 * 红包活动：读出保存的红包信息（偏好 red_pocket），在主线程交给回调。
 */
public class RedPocketUtils {

    public static void requestPocket(final IHttpCallback callback) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final String pocket = RhythmUtil.getValue("red_pocket");
                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The null check runs on the UI thread, so a null callback makes the whole
                        // call a no-op.
                        if (callback != null) {
                            callback.onResponse(pocket);
                        }
                    }
                });
            }
        });
    }
}
