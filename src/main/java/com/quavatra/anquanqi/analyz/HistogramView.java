/*
 * Draws a bar chart of period records, one horizontal slot per MenstruationBean. Each slot has two
 * bars: the left one is scaled by cycle length with the cycle number above it, and the right one
 * by period length. The start date is written below the slot. Callers pass data through
 * setHistogramList, which replaces the list and requests a redraw, and onDraw reads that list on
 * every frame. Both bars use the same 0 to MAX_DAYS scale, so their heights can be compared
 * directly.
 */
package com.quavatra.anquanqi.analyz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 经期柱状图：每次经期一组柱子，浅色为周期天数，深色为经期天数，下方为开始日期
 */
public class HistogramView extends View {
    /**
     * Day count that fills the full plot height; larger values are clamped, so a bar never rises
     * above the top margin.
     */
    private static final int MAX_DAYS = 60;

    private List<MenstruationBean> histogramList = new ArrayList<>();
    private float density;
    private Paint cyclePaint, durationPaint, textPaint, axisPaint;

    public HistogramView(Context context) {
        super(context);
        init(context);
    }

    public HistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        cyclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cyclePaint.setColor(Color.parseColor("#F7B6C6"));
        durationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        durationPaint.setColor(Color.parseColor("#FF6F91"));
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.parseColor("#666666"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(10 * density);
        axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisPaint.setColor(Color.parseColor("#CCCCCC"));
        axisPaint.setStrokeWidth(density);
    }

    public void setHistogramList(List<MenstruationBean> list) {
        // A null list becomes an empty one so onDraw can call size() without a check; a non-null
        // list is kept by reference, not copied.
        histogramList = list == null ? new ArrayList<MenstruationBean>() : list;
        setContentDescription("经期记录" + histogramList.size() + "次");
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // One and a half text heights are reserved at the top for the cycle labels and at the
        // bottom for the date labels; the bars live between top and bottom.
        float textH = textPaint.getTextSize() * 1.5f;
        float bottom = getHeight() - textH;
        float top = textH;
        canvas.drawLine(0, bottom, getWidth(), bottom, axisPaint);
        if (histogramList.size() == 0) {
            canvas.drawText("暂无经期记录", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        // Width is split evenly into slots. Each bar is a third of a slot but at most 16dp; for
        // example, 3 records on 300px give slot 100 and barW = min(33.3, 16 * density).
        float slot = (float) getWidth() / histogramList.size();
        float barW = Math.min(slot / 3, 16 * density);
        for (int i = 0; i < histogramList.size(); i++) {
            MenstruationBean bean = histogramList.get(i);
            float cx = slot * i + slot / 2;
            // Height is proportional to the clamped value: with bottom - top = 200 and cycle 30,
            // cycleTop = bottom - 200 * 30 / 60 = bottom - 100.
            float cycleTop = bottom - (bottom - top) * Math.min(bean.cycle, MAX_DAYS) / MAX_DAYS;
            float durationTop = bottom - (bottom - top) * Math.min(bean.durationDay, MAX_DAYS) / MAX_DAYS;
            canvas.drawRect(cx - barW, cycleTop, cx, bottom, cyclePaint);
            canvas.drawRect(cx, durationTop, cx + barW, bottom, durationPaint);
            canvas.drawText(String.valueOf(bean.cycle), cx - barW / 2, cycleTop - 2 * density, textPaint);
            // beginTime is turned into a string only because timeStamp2Date takes one; the date
            // label is centered under the whole slot.
            canvas.drawText(DateChange.timeStamp2Date(bean.beginTime + "", "MM-dd"), cx, bottom + textPaint.getTextSize() * 1.2f, textPaint);
        }
    }
}
