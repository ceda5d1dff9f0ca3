/*
 * Shop search screen: a fixed list of hot keywords and the saved history appear as tappable chips,
 * and typing or tapping a keyword runs doSearch. doSearch trims the text, records it in the
 * history and opens SearchDetailActivity with the keyword encoded into a classify URL. History is
 * one comma-separated string under the "search_history" key, read and written through RhythmUtil,
 * with the newest entry first and at most ten entries. showHistory rebuilds the chips from it
 * after every change.
 */
package com.quavatra.anquanqi.shopping.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ToastTool;
import com.quavatra.base.view.WarpLinearLayout;

public class ShopSearchActivity extends BaseSwipeBackActivity {
    private Context mContext;
    private ImageView imgSearchBack;
    private WarpLinearLayout layoutHot;
    private WarpLinearLayout layoutHistorySearch;
    private LinearLayout layoutHistory;
    private LinearLayout layoutHistoryDelete;
    private TextView tvSearch;
    private EditText etSearch;
    private InputMethodManager imm;
    private String[] hotSearch = new String[] { "女装", "电热毯", "面膜", "棉拖鞋", "取暖器",
            "护手霜", "小白鞋", "睡衣", "冬被", "保暖内衣", "羽绒服", "袜子", "保温杯", "毛衣" };
    /**
     * One listener serves the back icon, the search button and the clear-history control, and
     * tells them apart by view identity.
     */
    private MyClickListener listener = new MyClickListener();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_search);
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        imgSearchBack = (ImageView) findViewById(R.id.imgSearchBack);
        layoutHot = (WarpLinearLayout) findViewById(R.id.layoutHot);
        layoutHistorySearch = (WarpLinearLayout) findViewById(R.id.layoutHistorySearch);
        layoutHistory = (LinearLayout) findViewById(R.id.layoutHistory);
        layoutHistoryDelete = (LinearLayout) findViewById(R.id.layoutHistoryDelete);
        tvSearch = (TextView) findViewById(R.id.tvSearch);
        etSearch = (EditText) findViewById(R.id.etSearch);
    }

    private void initData() {
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        for (int i = 0; i < hotSearch.length; i++){
            // Each chip keeps its own keyword; tapping it fills the box, puts the cursor at the
            // end and searches.
            final String keyword = hotSearch[i];
            final TextView textView = (TextView) LayoutInflater.from(mContext).inflate(R.layout.view_search_item, null);
            textView.setText(hotSearch[i]);
            layoutHot.addView(textView);
            textView.setOnClickListener(new NoDoubleViewClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    etSearch.setText(keyword);
                    etSearch.setSelection(keyword.length());
                    doSearch();
                }
            });
        }

        showHistory();
    }

    private void bindListener() {
        imgSearchBack.setOnClickListener(listener);
        tvSearch.setOnClickListener(listener);
        layoutHistoryDelete.setOnClickListener(listener);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0); // 释放硬件焦点(隐藏软键盘)
                // An editor action without a key event, as sent by the keyboard's action button,
                // only hides the keyboard. A search runs only when a hardware Enter key is
                // released, and every action is reported as handled.
                if (event == null) {
                    return true;
                }
                int keyCode = event.getKeyCode();
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    doSearch();
                }
                return true;
            }
        });
    }

    private class MyClickListener extends NoDoubleViewClickListener {
        @Override
        public void onNoDoubleClick(View v) {
            if (v == imgSearchBack) {
                finish();
            } else if (v == tvSearch) {
                doSearch();
            } else if (v == layoutHistoryDelete) {
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0); // 释放硬件焦点(隐藏软键盘)
                // Clearing stores an empty string, which showHistory treats as no history, hiding
                // the section.
                RhythmUtil.saveValue("search_history", "");
                showHistory();
            }
        }
    }

    private void showHistory() {
        String searchHistory = RhythmUtil.getValue("search_history");
        // Old chips are removed first so that repeated calls do not stack duplicates.
        layoutHistorySearch.removeAllViews();
        if (!TextUtils.isEmpty(searchHistory)){
            String[] keywords = searchHistory.split(",");
            layoutHistory.setVisibility(View.VISIBLE);
            layoutHistoryDelete.setVisibility(View.VISIBLE);
            for (int i = 0; i < keywords.length; i++){
                final String keyword = keywords[i];
                final TextView textView = (TextView) LayoutInflater.from(mContext).inflate(R.layout.view_search_item, null);
                textView.setText(keywords[i]);
                layoutHistorySearch.addView(textView);
                textView.setOnClickListener(new NoDoubleViewClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        etSearch.setText(keyword);
                        etSearch.setSelection(keyword.length());
                        doSearch();
                    }
                });
            }
        } else {
            layoutHistory.setVisibility(View.GONE);
        }
    }

    /**
     * 搜索关键词存入本地
     */
    private void addIntoSearchHistory(String value) {
        // Empty values are never stored.
        if (!TextUtils.isEmpty(value)){
            String searchHistory = RhythmUtil.getValue("search_history");
            if (TextUtils.isEmpty(searchHistory)){
                RhythmUtil.saveValue("search_history", value);
            } else {
                String[] keywords = searchHistory.split(",");
                // Below ten entries, a keyword already present stays where it is; otherwise the
                // new one goes in front, so "a,b" plus "c" gives "c,a,b".
                if (keywords.length < 10){
                    for (int i = 0; i < keywords.length; i++){
                        if (keywords[i].equals(value)){
                            return;
                        }
                    }
                    searchHistory = "," + searchHistory;
                    RhythmUtil.saveValue("search_history", value + searchHistory);
                } else {
                    String temp = "";
                    // At ten or more entries, only the first nine are rebuilt and the rest are
                    // dropped: with "k0,…,k9" and value "x", the loop builds ",k0,…,k8" and stores
                    // "x,k0,…,k8". A match among those nine cancels the save, while a match with
                    // the last entry moves it to the front.
                    for (int i = keywords.length - 2; i >= 0; i--){
                        if (keywords[i].equals(value)){
                            return;
                        }
                        temp = keywords[i] + temp;
                        temp = "," + temp;
                    }
                    RhythmUtil.saveValue("search_history", value + temp);
                }
            }
        }
    }

    private void doSearch() {
        String keyword = etSearch.getText().toString().trim();
        // Blank or whitespace-only input only shows a prompt toast and stores nothing.
        if (TextUtils.isEmpty(keyword)){
            ToastTool.showToast("请输入搜索关键词");
            return;
        }
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0); // 释放硬件焦点(隐藏软键盘)

        // 搜索关键词存入本地
        addIntoSearchHistory(keyword);
        // History is redrawn before leaving, so the new keyword is already listed when the user
        // comes back.
        showHistory();

        Intent intent = new Intent(mContext, SearchDetailActivity.class);
        // Uri.encode escapes the keyword for the query, so a space becomes %20.
        intent.putExtra("search_detail_url", "http://www.shop.example/index.php?r=index/classify&kw=" + Uri.encode(keyword));
        mContext.startActivity(intent);

    }
}
