/*
 * Shows an analysis text and a suggestion text chosen from three fixed pairs by a score band. The
 * score comes from the fragment's arguments when the view is created. While the view exists, it is
 * replaced from stored values whenever an event of type 999 arrives on the event bus, and the
 * texts are redrawn.
 */
package com.quavatra.anquanqi.analyz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.base.eventbus.MessageEvent;
import com.quavatra.base.util.RhythmUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SuggestFragment extends BaseFragment {

    private TextView tvAnalyze;
    private TextView tvSuggestion;
    private int score;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_suggest, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initHolder();
        // Registered only after the views and score are set, so an event delivered on the main
        // thread can safely call initData. Unregistered in onDestroyView.
        EventBus.getDefault().register(this);
        initData();
        bindListener();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    private void initHolder() {
        tvAnalyze = (TextView) findViewById(R.id.tvAnalyze);
        tvSuggestion = (TextView) findViewById(R.id.tvSuggestion);
        // Throws if the fragment was created without arguments. A missing "score" key gives 0,
        // which falls into the lowest band.
        score = getArguments().getInt("score");
    }

    private void initData() {
        // Each band includes its lower bound: 90 and up, then 70 to 89, then below 70. For
        // example, 85 fails the first test and passes the second, so it shows the middle pair.
        if (score >= 90) {
            tvAnalyze.setText("经期规律，饮食作息习惯良好，给你点个赞！");
            tvSuggestion.setText("无");
        } else if (score >= 70) {
            tvAnalyze.setText("经期不规律，饮食作息习惯一般，保持良好习惯的你最美丽！");
            tvSuggestion.setText("健康规律的饮食是你的最大帮手，不熬夜，睡前不吃高热量食物。");
        } else {
            tvAnalyze.setText("经期严重不规律，没有固定的饮食作息时间，我们很为你的健康担忧！");
            tvSuggestion.setText("早睡早起，按时吃饭，少食多餐；忌辛冷食物，多吃瓜果蔬菜，蛋肉鱼类；少吃油炸膨化腌制食物，保持适量运动。");
        }
    }

    private void bindListener() {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(MessageEvent messageEvent) {
        // Only type 999 is handled, and any other event is ignored. The new score is read from
        // stored values, not from the event itself.
        if (messageEvent.eventType == 999) {
            score = RhythmUtil.getInt("score");
            initData();
        }
    }
}
