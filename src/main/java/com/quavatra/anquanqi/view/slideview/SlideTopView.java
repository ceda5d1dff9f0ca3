/*
 * Draws a white strip of equal tab slots, each with a grey icon and label, then paints a
 * highlighted icon and label over them through clip windows that follow scrollX, so the highlight
 * slides as the body scrolls. Body positions arrive through slideToPosition and are scaled into
 * strip pixels. slideToIndex recomputes the selected tab from scrollX. A tap sends the slot under
 * the down point to both the linked listener and mListener. setParamters must run before positions
 * arrive, since slideToPosition reads topText unchecked.
 */
package com.quavatra.anquanqi.view.slideview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quavatra.anquanqi.R;
import com.quavatra.base.util.DisplayUtil;

import java.util.ArrayList;

public class SlideTopView extends View implements SlidePositionListener {
    protected int textSize = 0;
    private String[] topText;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final int selectColor = 0xfff70113;
    protected final int unSelectColor = Color.rgb(0x57, 0x57, 0x57);
    protected final int circleColor = Color.rgb(0xee, 0x52, 0x4d);


    private BitmapDrawable[] normal;
    private BitmapDrawable[] click;

    /**
     * Left edge of the highlight in strip pixels; with 3 tabs and a body scroll x of 1080, it is
     * 360, which is one slot if the strip is also 1080 px wide.
     */
    private float scrollX;

    /**
     * Set only in draw, so it stays 0 until the first draw, and taps before then are ignored.
     */
    protected int itemWidth;


    public void setSlidePositionListener(SlidePositionListener listener) {
        this.listener = listener;
    }

    private SlidePositionListener listener;

    private Point downPoint = new Point();


    public void setMSlidePositionListener(SlidePositionListener listener) {
        mListener = listener;
    }

    /**
     * Optional outside listener; it hears tapped indexes and changes of the settled index.
     */
    private SlidePositionListener mListener;

    public SlideTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each drawable is cast to BitmapDrawable; normal and click need at least as many entries as
     * topText, because draw indexes them per label.
     */
    public void setParamters(int[] normal, int[] click, String[] topText) {
        this.topText = topText;
        this.normal = new BitmapDrawable[normal.length];
        for (int i = 0; i < normal.length; i++) {
            this.normal[i] = ((BitmapDrawable) getResources().getDrawable(normal[i]));
        }
        this.click = new BitmapDrawable[click.length];
        for (int i = 0; i < click.length; i++) {
            this.click[i] = ((BitmapDrawable) getResources().getDrawable(click[i]));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || topText == null || topText.length == 0) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downPoint.x = (int) event.getX();
            downPoint.y = (int) event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (itemWidth == 0) {
                return true;
            }
            // The slot comes from the down x, not the up x; slot width 360 and down x 500 give
            // index 1, which is then clamped to the label range.
            int selectIndex = downPoint.x / itemWidth;
            if (selectIndex < 0) {
                selectIndex = 0;
            }
            if (selectIndex >= topText.length) {
                selectIndex = topText.length - 1;
            }
            listener.slideToIndex(selectIndex);
            if (mListener != null) {
                mListener.slideToIndex(selectIndex);
            }
            postInvalidate();
        } else {

        }

        return true;
    }

    private int selectedIndex;

    public int getSelectIndex() {
        return selectedIndex;
    }

    public String getSelectText() {
        return topText[selectedIndex];
    }

    private int maxTextSize = DisplayUtil.dip2px(16);
    public void updateCurrentPosition(float position) {
        this.scrollX = position;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if (topText != null && topText.length > 0) {
            itemWidth = getWidth() / topText.length;
            for (int i = 0; i < topText.length; i++) {
                textSize = getHeight() / 5 + 2;
                if (textSize > maxTextSize) {
                    textSize = maxTextSize;
                }
                paint.setTextSize(textSize);
                int wh = DisplayUtil.dip2px(24);
                // Icons are placed by normal.length while taps use itemWidth from topText.length;
                // the two agree when the arrays are the same length.
                int slotWidth = getWidth() / normal.length;
                paint.setColor(0xff807f80);
                normal[i].setBounds(slotWidth * i + slotWidth / 2 - wh / 2, DisplayUtil.dip2px(7)
                        , slotWidth * i + slotWidth / 2 + wh / 2, wh + DisplayUtil.dip2px(7));

                // The window starts after the whole slots scrolled plus the icon margin, moved by
                // the fractional slot progress times wh, and never left of this icon. For example,
                // slot 360, wh 72 and scrollX 540 give left 540 and right 900, which covers the
                // right half of icon 1 (504 to 576).
                float left = ((scrollX / slotWidth) - (int) (scrollX / slotWidth)) * wh + (int) (scrollX / slotWidth) * slotWidth
                        + (slotWidth - wh) / 2;
                float top = normal[i].getBounds().top;
                float right = left + slotWidth;
                float bottom = normal[i].getBounds().bottom;
                if (left < normal[i].getBounds().left) {
                    left = normal[i].getBounds().left;
                }
                normal[i].draw(canvas);
                canvas.drawText(topText[i], slotWidth * i + (slotWidth - paint.measureText(topText[i])) / 2
                        , getHeight() - DisplayUtil.dip2px(7), paint);

                paint.setColor(0xfffe6373);

                click[i].setBounds(slotWidth * i + slotWidth / 2 - wh / 2, DisplayUtil.dip2px(7)
                        , slotWidth * i + slotWidth / 2 + wh / 2, wh + DisplayUtil.dip2px(7));

                canvas.save();

                if (left < right) {
                    canvas.clipRect(left, top, right, bottom);
                    // White is painted first inside the window, hiding the grey icon where the
                    // highlighted one is drawn.
                    canvas.drawColor(Color.WHITE);
                    click[i].draw(canvas);
                }
                canvas.restore();

                paint.setAntiAlias(true);
                float offsetLeft = scrollX;
                float offsetTop = click[i].getBounds().bottom;
                float offsetRight = scrollX + slotWidth;
                float offsetBottom = getHeight();
                canvas.save();
                // The highlighted label is clipped to one slot starting at scrollX, below the
                // icons, so it slides across the labels.
                canvas.clipRect(offsetLeft, offsetTop, offsetRight, offsetBottom);
                canvas.drawText(topText[i], slotWidth * i + (slotWidth - paint.measureText(topText[i])) / 2
                        , getHeight() - DisplayUtil.dip2px(7), paint);
                canvas.restore();

                // RED_POINT is loaded in addUnRead before any index is added, so it is set
                // whenever this branch runs.
                if (unReadList != null && unReadList.contains(i)) {
                    int sx = normal[i].getBounds().right;
                    paint.setColor(Color.RED);
                    RED_POINT.setBounds(sx, DisplayUtil.dip2px(5),
                            sx + DisplayUtil.dip2px(8), DisplayUtil.dip2px(13));
                    RED_POINT.draw(canvas);
                }
            }
        }

        paint.setColor(0xffe0e0e0);
        canvas.drawRect(new Rect(0, 0, getWidth(), 1), paint);
    }

    @Override
    public void slideToPosition(float position) {
        // The body scroll x is divided by the tab count to map it into the strip.
        this.scrollX = position / topText.length;
        invalidate();

    }

    @Override
    public void slideToIndex(int index) {

        // The passed index is ignored; the tab is recomputed by rounding scrollX over the slot
        // width, so 355 over 360 gives 1.
        int currentSlidePlace = (int) Math.rint(scrollX
                / (Float.valueOf(getWidth()) / topText.length));
        // mListener hears only changes, so repeated settles on one tab are reported once.
        if (selectedIndex == currentSlidePlace) {
            return;
        } else {
            selectedIndex = currentSlidePlace;
        }
        postInvalidate();

        if (mListener != null) {
            mListener.slideToIndex(selectedIndex);
        }
    }

    private static Drawable RED_POINT;
    private ArrayList<Integer> unReadList;

    //添加红点
    public void addUnRead(int index, Bitmap unReadBitmap) {
        // Duplicate indexes are ignored, so each tab has at most one entry; the bitmap argument is
        // never drawn.
        if (unReadList == null) {
            unReadList = new ArrayList<Integer>();
        }
        if (unReadList.contains(index)) {
            return;
        }
        if (RED_POINT == null) {
            RED_POINT = getContext().getResources().getDrawable(R.drawable.person_isdoll);
        }
        unReadList.add(index);
        postInvalidate();
    }

    public void removeUnRead(int index) {
        if(unReadList == null){
            return;
        }
        // Removing by Integer value deletes the matching index rather than a list position.
        unReadList.remove(Integer.valueOf(index));
        postInvalidate();
    }
}
