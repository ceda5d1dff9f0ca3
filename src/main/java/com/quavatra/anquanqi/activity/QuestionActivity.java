/*
 * Shows a help screen with two fixed questions. Clicking a question builds an AppQuestionModel
 * with a hard-coded title, answer text and resource URL and starts QuestionDetailActivity, passing
 * the model under the "APP_QUESTION" extra. The back arrow closes the screen, and analytics
 * session calls wrap onResume and onPause.
 */
package com.quavatra.anquanqi.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.model.AppQuestionModel;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.SelectorHelp;
import com.umeng.analytics.MobclickAgent;

public class QuestionActivity extends BaseSwipeBackActivity{

    private Context mContext;
    private ImageView imgBack;
    private TextView tvTitle;
    private TextView tvQuestion1;
    private TextView tvQuestion2;

    private MyClickListener listener = new MyClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questions);
        MobclickAgent.onEvent(mContext,"QuestionActivity_onCreate");

        initHolder();
        initData();
        bindListener();

    }

    private void initHolder() {

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        tvQuestion1 = (TextView) findViewById(R.id.tvQuestion1);
        tvQuestion2 = (TextView) findViewById(R.id.tvQuestion2);

    }

    private void initData() {

        // Makes the back arrow visible explicitly, so it appears whatever its visibility in the
        // layout.
        imgBack.setVisibility(View.VISIBLE);
        tvTitle.setText("常见问题");
        // Both question rows get backgrounds built by SelectorHelp from the same two colour
        // drawables.
        tvQuestion1.setBackground(SelectorHelp.newSeletor(new ColorDrawable(0xeeeeee), new ColorDrawable(Color.WHITE)));
        tvQuestion2.setBackground(SelectorHelp.newSeletor(new ColorDrawable(0xeeeeee), new ColorDrawable(Color.WHITE)));

    }

    private void bindListener() {

        imgBack.setOnClickListener(listener);
        tvQuestion1.setOnClickListener(listener);
        tvQuestion2.setOnClickListener(listener);

    }

    private class MyClickListener extends NoDoubleViewClickListener {

        @Override
        public void onNoDoubleClick(View v) {
            // Picks the action by comparing the clicked view with each stored view reference.
            if (v == imgBack){
                finish();
            }else if (v == tvQuestion1){
                // The title, content and resourse_url fields go into the intent as one extra, so
                // putting AppQuestionModel into an intent this way requires it to stay
                // Serializable or Parcelable.
                AppQuestionModel model = new AppQuestionModel();
                model.title = "经期提前或推迟，如何重新设置经期？";
                model.content = "点击日历上实际的姨妈开始日期；将【经期开始】的开关设置成打开的状态。\n\n同样的方法，当姨妈结束时，点击日历上实际的姨妈结束日期；将【经期结束】的开关设置成打开的状态。";
                model.resourse_url = "http://avfile.example/13cfc63b53afc279f7c7.mp4";
                Intent intent = new Intent(QuestionActivity.this.mContext, QuestionDetailActivity.class);
                intent.putExtra("APP_QUESTION",model);
                // Started through the stored activity context, which is this same activity.
                QuestionActivity.this.mContext.startActivity(intent);
            }else if (v == tvQuestion2){
                AppQuestionModel model = new AppQuestionModel();
                model.title = "如何修改经期长度和月经周期？";
                model.content = "进入页面，点击右上角【设置】图标—进入设置页面，点击【经期长度】或【月经周期】进行修改。";
                model.resourse_url = "http://avfile.example/f704146c93ae1dc3cda8.mp4";
                Intent intent = new Intent(QuestionActivity.this.mContext, QuestionDetailActivity.class);
                intent.putExtra("APP_QUESTION",model);
                QuestionActivity.this.mContext.startActivity(intent);
            }
        }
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
}
