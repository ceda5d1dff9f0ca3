// Stand-in for in.srain.cube.views.ptr.PtrOriginFrameLayout (not in ultra-ptr 1.0.11): the classic
// pull-to-refresh frame of ultra-ptr whose header also shows, above the refresh line, where the
// page comes from ("网页由 <host> 提供"), revealed when the page is pulled down.
package in.srain.cube.views.ptr;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PtrOriginFrameLayout extends PtrClassicFrameLayout {
    private TextView mOriginView;

    public PtrOriginFrameLayout(Context context) {
        super(context);
        initOriginView();
    }

    public PtrOriginFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOriginView();
    }

    public PtrOriginFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initOriginView();
    }

    private void initOriginView() {
        mOriginView = new TextView(getContext());
        mOriginView.setGravity(Gravity.CENTER);
        mOriginView.setTextColor(Color.parseColor("#999999"));
        mOriginView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        mOriginView.setPadding(pad, pad, pad, 0);
        mOriginView.setVisibility(View.GONE);
        PtrClassicDefaultHeader header = getHeader();
        View first = header.getChildCount() > 0 ? header.getChildAt(0) : null;
        if (first instanceof LinearLayout) {
            // the header's row: stack the origin line above the refresh row
            ((LinearLayout) first).setOrientation(LinearLayout.VERTICAL);
            ((LinearLayout) first).addView(mOriginView, 0, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            header.addView(mOriginView, 0, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /** Shows "网页由 origin 提供" in the header; an empty origin hides the line. */
    public void setOriginUrl(String origin) {
        if (TextUtils.isEmpty(origin)) {
            mOriginView.setText("");
            mOriginView.setVisibility(View.GONE);
        } else {
            mOriginView.setText("网页由 " + origin + " 提供");
            mOriginView.setVisibility(View.VISIBLE);
        }
    }

}
