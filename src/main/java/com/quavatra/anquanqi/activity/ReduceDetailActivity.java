/*
 * Shows a titled page of formatted text taken from the string resource whose id arrives in the
 * intent extra "tag", with an optional banner ad below. The resource text is converted to HTML,
 * split at a marker into an enlarged head and a normal body, and rendered in one TextView. The
 * banner is shown or hidden based on a remote config value and the current user's VIP check, and
 * it is unloaded in onDestroy.
 */
package com.quavatra.anquanqi.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.quavatra.addam.AdHelper1;
import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.anquanqi.vip.VipCenter;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.RhythmUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;

public class ReduceDetailActivity extends BaseSwipeBackActivity {
    private ImageView imgBack;
    private TextView tvTitle, tvReduceDetail;
    private RelativeLayout layoutAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conmetology_detail);
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        tvReduceDetail = (TextView) findViewById(R.id.tvReduceDetail);
        layoutAd = (RelativeLayout) findViewById(R.id.layoutBannerAd);
    }

    private void initData() {
        // The default of 0 is not a valid resource id, so getString throws, the catch below logs
        // it, and the text stays empty.
        int tag = getIntent().getIntExtra("tag", 0);
        String title = getIntent().getStringExtra("title");
        tvTitle.setText(title);
        try {
            // HTML rendering collapses raw whitespace, so each newline becomes a break tag and
            // each tab becomes four non-breaking spaces.
            String str = getResources().getString(tag).replaceAll("\n", "<br>").replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
            // Text before the "wtf" marker is shown enlarged, the rest as normal text
            String small = "";
            if (str.contains("wtf")) {
                small = str.substring(0, str.indexOf("wtf"));
                // Adding 3 skips the marker itself: for "AwtfB", small is "A" and str is "B";
                // without a marker, small stays empty and the whole text is normal size.
                str = str.substring(str.indexOf("wtf") + 3, str.length());
            }
            tvReduceDetail.setText(Html.fromHtml("<big>" + small + "</big>" + str));
            // The banner appears only when the "check_info" value is non-empty and isVip returns a
            // non-zero result; otherwise the ad area is collapsed.
            if (!TextUtils.isEmpty(RhythmUtil.getValue("check_info")) && VipCenter.isVip(AVUser.getCurrentUser()) != 0) {
                AdHelper1.getInstance().showBanner(layoutAd, 60);
            } else {
                layoutAd.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindListener() {
        imgBack.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
    }

    public String inputStream2String(InputStream is) throws IOException {
        StringBuffer out = new StringBuffer();
        byte[] b = new byte[4096];
        // Reads 4096-byte chunks until read returns -1 and decodes each chunk separately with the
        // platform default charset.
        for (int n; (n = is.read(b)) != -1; ) {
            out.append(new String(b, 0, n));
        }
        return out.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the banner that was attached to layoutAd in initData.
        AdHelper1.getInstance().unLoadBanner(layoutAd);
    }
}
