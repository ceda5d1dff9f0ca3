/*
 * Shows short text messages through one shared Toast that is created when the class loads and then
 * reused. Each new message replaces the text and duration of the current one instead of stacking
 * new toasts. Showing is handed to BaseApplication.runOnUiThread and is skipped when disabled or
 * when the application context is null.
 */
package com.quavatra.base.util;

import android.widget.Toast;

import com.quavatra.base.BaseApplication;

public class ToastTool {
    private static Toast mtoast = Toast.makeText(BaseApplication.applicationContext, "",
            Toast.LENGTH_SHORT);
    private static boolean isEnable = true;

    private ToastTool() {
    }

    public static void showToast(final String text, final int duration) {

        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isEnable) {
                    return;
                }
                if (BaseApplication.applicationContext == null) {
                    return;
                }
                if (mtoast == null) {
                    mtoast = Toast.makeText(BaseApplication.applicationContext, text,
                            duration);
                    mtoast.show();
                } else {
                    mtoast.setText(text);
                    mtoast.setDuration(duration);
                    mtoast.show();
                }
            }
        });
    }

    public static void showToast(String text) {
        // The one-argument form uses the long duration.
        showToast(text, Toast.LENGTH_LONG);
    }

    public static void cancalToast() {
        if (mtoast != null) {
            mtoast.cancel();
        }
    }

    public static void enableToast() {
        isEnable = true;
    }

}
