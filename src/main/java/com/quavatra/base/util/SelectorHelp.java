/*
 * Builds state-dependent backgrounds and text colors in code. Pressed and focused are treated
 * alike, and every other state falls back to the normal value.
 */
package com.quavatra.base.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * 代码生成按下/常态两种状态的背景和文字颜色
 */
public class SelectorHelp {

    public static StateListDrawable newSeletor(Drawable normal, Drawable pressed) {
        StateListDrawable bg = new StateListDrawable();
        // StateListDrawable uses the first entry whose states all match, so the pressed and
        // focused rows must come before the plain enabled row. A disabled view matches only the
        // empty set and shows normal.
        bg.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed);
        bg.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_enabled}, pressed);
        bg.addState(new int[]{android.R.attr.state_enabled}, normal);
        bg.addState(new int[]{}, normal);
        return bg;
    }

    public static StateListDrawable newSeletor(Context context, int idNormal, int idPressed) {
        // -1 stands for "no drawable" and leaves that state's entry null.
        Drawable normal = idNormal == -1 ? null : context.getResources().getDrawable(idNormal);
        Drawable pressed = idPressed == -1 ? null : context.getResources().getDrawable(idPressed);
        return newSeletor(normal, pressed);
    }

    public static ColorStateList newTextColorList(int normal, int pressed) {
        // ColorStateList also takes the first match, so the empty set must be last as the
        // catch-all. Unlike the background, the pressed color applies even when the view is
        // disabled.
        int[][] states = new int[][]{
                {android.R.attr.state_pressed},
                {android.R.attr.state_focused},
                {}
        };
        return new ColorStateList(states, new int[]{pressed, pressed, normal});
    }
}
