// Stand-in for com.qq.e.ads.nativ.NativeExpressADView (GDT ads SDK): the view of one native express
// ad. This stand-in never loads an ad, so such a view stays empty.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeExpressADView extends FrameLayout {
    public NativeExpressADView(Context context) {
        super(context);
    }

    /** Lays the (empty) ad out in its container. */
    public void render() {
        // Unlike the SDK, no render callback follows.
        requestLayout();
    }

}
