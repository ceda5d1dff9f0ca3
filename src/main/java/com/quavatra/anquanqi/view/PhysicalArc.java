/*
 * Shows a score as a partial ring: a full background arc, and a foreground arc whose length
 * follows the score, with the number and a caption in the middle. The score is given at
 * construction and can be changed with setScore, which updates the accessibility text and requests
 * a redraw. onDraw recomputes the geometry from the current size on every draw, so the view scales
 * with whatever size it is laid out at.
 */
package com.quavatra.anquanqi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * 经期健康分数的圆弧：灰色底弧上按分数（0-100）画出彩色弧，中间写分数
 */
public class PhysicalArc extends View {
    /**
     * Angles are in degrees, clockwise from 3 o'clock. The ring starts at 150 and sweeps 240,
     * which leaves a 120-degree gap centered at the bottom.
     */
    private static final float START_ANGLE = 150f;
    private static final float SWEEP_ANGLE = 240f;

    private int score;
    private float density;
    private Paint bgPaint, arcPaint, textPaint, labelPaint;
    private RectF oval = new RectF();

    public PhysicalArc(Context context, int score) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;

        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeCap(Paint.Cap.ROUND);
        bgPaint.setStrokeWidth(10 * density);
        bgPaint.setColor(Color.parseColor("#F2D5DD"));

        // Copies the background paint so stroke width, style and round caps match; only the color
        // differs.
        arcPaint = new Paint(bgPaint);
        arcPaint.setColor(Color.parseColor("#FF6F91"));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.parseColor("#FF6F91"));
        textPaint.setTextSize(36 * density);

        labelPaint = new Paint(textPaint);
        labelPaint.setColor(Color.parseColor("#666666"));
        labelPaint.setTextSize(13 * density);

        setScore(score);
    }

    public void setScore(int score) {
        this.score = score;
        setContentDescription("健康分数" + score + "分");
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Prefers a 150dp square, but resolveSize lets an exact parent size, or a smaller at-most
        // size, win.
        int size = (int) (150 * density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = bgPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        // Centers the largest square in the view and insets it by the stroke width, so the thick
        // stroke drawn on the oval's edge is not clipped.
        float left = (getWidth() - size) / 2 + stroke;
        float top = (getHeight() - size) / 2 + stroke;
        oval.set(left, top, left + size - 2 * stroke, top + size - 2 * stroke);

        // Only the arc length is clamped to 0-100; the text still prints the raw score. For
        // example, score 75 sweeps 240 * 75 / 100 = 180 degrees.
        int value = Math.max(0, Math.min(100, score));
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, bgPaint);
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE * value / 100f, false, arcPaint);

        float cx = oval.centerX();
        float cy = oval.centerY();
        // Adding a third of the text size moves the baseline down so the digits sit roughly
        // centered; the caption goes 1.6 caption heights below that.
        canvas.drawText(String.valueOf(score), cx, cy + textPaint.getTextSize() / 3, textPaint);
        canvas.drawText("健康分数", cx, cy + textPaint.getTextSize() / 3 + labelPaint.getTextSize() * 1.6f, labelPaint);
    }
}
