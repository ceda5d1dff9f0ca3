/*
 * Subclasses the base package's MyScrollLayout without adding behaviour, so forum layouts can name
 * it from this package; both constructors only pass their arguments up.
 */
package com.quavatra.forum.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The forum's name for the paging layout of the picture viewer: the same view as
 * com.quavatra.base.view.MyScrollLayout.
 */
public class MyScrollLayout extends com.quavatra.base.view.MyScrollLayout {

    public MyScrollLayout(Context context) {
        super(context);
    }

    public MyScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
