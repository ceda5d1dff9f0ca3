/*
 * Draws one row of seven weekday labels in equal-width columns, Sunday first. The first and last
 * columns use a separate weekend color, and a one-pixel line runs along the bottom. The height
 * defaults to 30dp, the width follows the parent's spec, and nothing responds to touch.
 */
package com.quavatra.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 日历顶部的星期栏：日 一 二 三 四 五 六（与 DateUtils.getFirstDayWeek 一样从星期日开始）
 */
public class WeekDayView extends View {

    private static final String[] WEEK_STRINGS = {"日", "一", "二", "三", "四", "五", "六"};

    private Paint paint;
    private Paint weekendPaint;
    private Paint linePaint;

    public WeekDayView(Context context) {
        super(context);
        init();
    }

    public WeekDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WeekDayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xff666666);
        // Copying paint keeps the same text size and center alignment, so weekend labels differ
        // only in color.
        weekendPaint = new Paint(paint);
        weekendPaint.setColor(0xffff6f8f);
        linePaint = new Paint();
        linePaint.setColor(0xffeeeeee);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize lets an exact or smaller height from the parent override this 30dp default.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Drawn at height - 1 so the line sits on the last pixel row inside the view.
        canvas.drawLine(0, height - 1, width, height - 1, linePaint);
        float columnWidth = width / 7f;
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Shifting by half of ascent + descent centers the glyphs vertically. Ascent is negative,
        // so ascent -30 and descent 8 put the baseline 11 px below the middle.
        float baseline = height / 2f - (fm.ascent + fm.descent) / 2;
        for (int i = 0; i < WEEK_STRINGS.length; i++) {
            // With Align.CENTER, x is the middle of column i; a 700 px width gives 100 px columns,
            // and Sunday is drawn at 50.
            float x = columnWidth * i + columnWidth / 2;
            canvas.drawText(WEEK_STRINGS[i], x, baseline, (i == 0 || i == 6) ? weekendPaint : paint);
        }
    }
}
