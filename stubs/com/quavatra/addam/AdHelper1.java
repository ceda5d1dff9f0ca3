// Stand-in for com.quavatra.addam.AdHelper1 (the maker's ad helper library, not published): shows
// no ad. Banners leave their container empty and hidden; showNative reports "noad" to its callback
// on the main thread, so the caller hides its slot.
package com.quavatra.addam;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

public class AdHelper1 {
    public static final int AD_TYPE_GDT = 1;
    public static final int AD_TYPE_TOUTIAO = 2;

    private static AdHelper1 instance;

    private ViewGroup nativeContainer;

    public static synchronized AdHelper1 getInstance() {
        if (instance == null) {
            instance = new AdHelper1();
        }
        return instance;
    }

    public interface IAdCallback {
        void onCallback(String ad_action, Object data, int ad_type);
    }

    /** A GDT banner of heightDp in container: none here, the container stays empty and hidden. */
    public void showBanner(ViewGroup container, int heightDp) {
        hide(container);
    }

    public void showToutiaoBanner(ViewGroup container, int heightDp) {
        hide(container);
    }

    public void unLoadBanner(ViewGroup container) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    public void showNative(ViewGroup container, final IAdCallback callback) {
        nativeContainer = container;
        hide(container);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onCallback("native", "noad", AD_TYPE_GDT);
                }
            });
        }
    }

    public void releaseNative() {
        if (nativeContainer != null) {
            nativeContainer.removeAllViews();
            nativeContainer = null;
        }
    }

    private static void hide(ViewGroup container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }
}
