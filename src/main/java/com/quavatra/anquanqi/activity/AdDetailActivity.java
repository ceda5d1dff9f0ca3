/*
 * Renders an ad page built from a bundled asset. The "AD_TAG" extra selects ad/ad_<tag>.txt, a
 * JSON array of strings. Each string's prefix (TITLE, IMG, TEXT or BUTTON) decides whether it sets
 * the title or appends an image, text or button view to layoutAd, in array order. Buttons open the
 * app market page of the package named after "PACKAGE", and the back image finishes the activity.
 */
package com.quavatra.anquanqi.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.ToastTool;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;

public class AdDetailActivity extends BaseSwipeBackActivity {

    private TextView tvTitle;
    private ImageView imgBack;
    private LinearLayout layoutAd;

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for inflation, Glide loading and asset reads in the methods below.
        mContext = this;
        setContentView(R.layout.activity_ad_detail);
        // Views must be looked up before initDatas fills them.
        initHolder();
        initDatas();
        bindListener();
    }

    private void initHolder() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        layoutAd = (LinearLayout) findViewById(R.id.layoutAd);
    }

    public void initDatas() {
        // A missing extra is concatenated as "null", giving the asset name "ad/ad_null.txt".
        String ad_tag = getIntent().getStringExtra("AD_TAG");
        buildAdText(ad_tag);
    }

    public void bindListener() {
        imgBack.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
    }

    private void buildAdText(String ad_tag) {
        try {
            // Any exception in reading, parsing or building a view ends the whole loop in the
            // outer catch. Views already added stay on screen.
            String ad_content = readAssets(mContext, "ad/ad_" + ad_tag + ".txt");
            JSONArray jsonArray = new JSONArray(ad_content);
            for (int i = 0; i < jsonArray.length(); i++) {
                final String str = jsonArray.getString(i);
                if (str.startsWith("TITLE")) {
                    // substring(6) drops "TITLE" plus one separator character, so "TITLE:Hello"
                    // shows "Hello".
                    tvTitle.setText(str.substring(6));
                } else if (str.startsWith("IMG")) {
                    ImageView imgAd = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.image_ad, null, false);
                    layoutAd.addView(imgAd);
                    
                    Glide.with(mContext).load("file:///android_asset/ad/" + str.substring(4) + ".png").into(imgAd);
                } else if (str.startsWith("TEXT")) {
                    TextView tvText = (TextView) LayoutInflater.from(mContext).inflate(R.layout.textview_ad_text, null, false);
                    // Any TEXT entry containing "Step" anywhere is shown in bold.
                    if (str.contains("Step")) {
                        tvText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    }
                    // "font" switches to HTML parsing. If "img" also appears, an ImageGetter
                    // resolves each img source as a drawable resource name in
                    // CommonData.PACKAGENAME. An unknown name gives id 0, getDrawable then throws,
                    // and the outer catch ends the loop.
                    if (str.contains("font")) {
                        if (str.contains("img")) {
                            final Resources res = mContext.getResources();
                            Html.ImageGetter imageGetter = new Html.ImageGetter() {
                                @Override
                                public Drawable getDrawable(String source) {
                                    int resourceId = res.getIdentifier(source, "drawable", CommonData.PACKAGENAME);
                                    Drawable drawable = res.getDrawable(resourceId);
                                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                                    return drawable;
                                }
                            };
                            // substring(5) drops "TEXT" plus a separator before parsing.
                            tvText.setText(Html.fromHtml(str.substring(5), imageGetter, null));
                        } else {
                            tvText.setText(Html.fromHtml(str.substring(5)));
                        }
                    } else {
                        tvText.setText(str.substring(5));
                    }
                    layoutAd.addView(tvText);
                } else if (str.startsWith("BUTTON")) {
                    Button btnAd = (Button) LayoutInflater.from(mContext).inflate(R.layout.button_ad, null, false);
                    // The label runs from after "BUTTON:" to the character before "PACKAGE". For
                    // "BUTTON:Open:PACKAGE:com.example.app", PACKAGE is at 12, so substring(7, 11)
                    // is "Open".
                    btnAd.setText(str.substring(7, str.indexOf("PACKAGE") - 1));
                    layoutAd.addView(btnAd);

                    btnAd.setOnClickListener(new NoDoubleViewClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The package starts 8 characters after "PACKAGE" (7 letters plus
                                // a separator), giving "com.example.app" in the example above. If
                                // no market app can open the link, startActivity throws and the
                                // catch shows the toast. The event is logged only after the launch
                                // succeeds.
                                intent.setData(Uri.parse("market://details?id=" + str.substring(str.indexOf("PACKAGE") + 7 + 1)));
                                startActivity(intent);
                                MobclickAgent.onEvent(mContext, "nsjz_open");
                            } catch (Exception e) {
                                ToastTool.showToast("您的手机上没有安装Android应用市场");
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the buffer from available(), fills it with a single read and decodes it as UTF-8.
     * Returns null after logging an IOException.
     */
    private String readAssets(Context mContext, String fileName) {
        AssetManager assetManager = mContext.getAssets();
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open(fileName);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            String result = new String(buffer, "utf-8");
            inputStream.close();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
