// Stand-in for com.quavatra.addam.ChapingHelper (the maker's interstitial-ad helper, not
// published): shows no interstitial; showChaping reports "noad" on the main thread.
package com.quavatra.addam;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ChapingHelper {
    public static String toutiao_id;
    public static String gdt_id;

    public interface IChapingCallback {
        void onCallback(int callback_type, String message, Object ext);
    }

    public static void showChaping(Activity activity, final IChapingCallback callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCallback(0, "noad", null);
            }
        });
    }
}
