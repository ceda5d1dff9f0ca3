/*
 * Adds a pull-down header to a ListView; the header's height follows the finger while the list is
 * at its top. onTouchEvent moves through STATE_NORMAL, STATE_READY and STATE_REFRESHING. Dragging
 * past refreshHeight arms the refresh, lifting the finger starts it and calls the listener, and
 * once refreshing only stopRefresh returns to STATE_NORMAL. The header's layout height both shows
 * the pull and serves as the stored pull distance that getHeaderHeight reads back.
 */
package com.quavatra.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 带下拉刷新头的 ListView：列表在顶部时下拉，头部跟着拉开；拉过一定高度松手即刷新（回调 onRefresh），
 * 数据回来后调用 stopRefresh 收起。头部占第 0 项，所以数据项的位置从 1 开始。
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();
    }

    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_REFRESHING = 2;
    /**
     * Finger movement is divided by this, so the header grows more slowly than the finger: a 90 px
     * drag adds 50 px.
     */
    private static final float OFFSET_RADIO = 1.8f;

    private TextView headerView;
    /**
     * 60dp. A header taller than this arms the refresh, and the header is held at this height
     * while refreshing.
     */
    private int refreshHeight;
    private int state = STATE_NORMAL;
    /**
     * -1 marks that no position is stored; it is reset on release or cancel and seeded from the
     * next event seen.
     */
    private float lastY = -1;
    // 这次触摸拉动过头部：松手时不再当作点击
    private boolean pulled;
    private IXListViewListener listener;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        refreshHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        headerView = new TextView(context);
        headerView.setGravity(Gravity.CENTER);
        headerView.setTextColor(0xff999999);
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        headerView.setText("下拉刷新");
        // ListView measures a row whose height is 0 as wrap_content, so the header sits in a frame
        // that gives it the pulled height exactly (0 = hidden).
        FrameLayout headerFrame = new FrameLayout(context);
        headerFrame.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        headerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0));
        headerFrame.addView(headerView);
        // Passing false makes the header frame unselectable; as a header it takes adapter position
        // 0.
        addHeaderView(headerFrame, null, false);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    /**
     * 刷新结束，收起头部
     */
    public void stopRefresh() {
        // Needed after onRefresh, because while state is STATE_REFRESHING touch moves never change
        // the header.
        state = STATE_NORMAL;
        headerView.setText("下拉刷新");
        setHeaderHeight(0);
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = headerView.getLayoutParams();
        // Negative heights clamp to 0, so dragging up past the closed header just leaves it
        // hidden.
        lp.height = Math.max(0, height);
        headerView.setLayoutParams(lp);
    }

    private int getHeaderHeight() {
        return headerView.getLayoutParams().height;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Covers a gesture whose ACTION_DOWN was not delivered here, so the first delta is 0
        // rather than measured from -1.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                pulled = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // The header is pulled only while the first visible row is the header. Once open,
                // it also follows upward drags so it can shrink.
                if (state != STATE_REFRESHING && getFirstVisiblePosition() == 0
                        && (getHeaderHeight() > 0 || deltaY > 0)) {
                    setHeaderHeight((int) (getHeaderHeight() + deltaY / OFFSET_RADIO));
                    if (getHeaderHeight() > refreshHeight) {
                        state = STATE_READY;
                        headerView.setText("松开刷新");
                    } else {
                        state = STATE_NORMAL;
                        headerView.setText("下拉刷新");
                    }
                    // Jumps the list back to its first row so the growing header stays in view;
                    // returning true skips ListView's own handling of this move.
                    setSelection(0);
                    pulled = true;
                    return true;
                }
                break;
            // Every action other than down and move lands here, including ACTION_UP, ACTION_CANCEL
            // and pointer changes.
            default:
                lastY = -1;
                if (state == STATE_READY) {
                    state = STATE_REFRESHING;
                    headerView.setText("正在刷新...");
                    // Snaps the header to refreshHeight however far it was pulled, and it stays
                    // there until stopRefresh.
                    setHeaderHeight(refreshHeight);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                } else if (state != STATE_REFRESHING) {
                    setHeaderHeight(0);
                }
                if (pulled) {
                    // This rewrites the caller's event, so ListView receives ACTION_CANCEL in
                    // place of the release.
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
