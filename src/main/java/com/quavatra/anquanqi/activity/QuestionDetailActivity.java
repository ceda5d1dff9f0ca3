/*
 * Shows one frequently asked question passed in the intent as a serialized AppQuestionModel: its
 * title and text fill two labels, and its resource URL is loaded, muted, into a VideoView with
 * media controls. onCreate must inflate the layout before initHolder looks up the views; initData
 * then fills them, and bindListener wires one shared click listener. Playback waits for a tap on
 * the cover image or the start button, which hides both. Once the first run ends, the video
 * restarts and loops.
 */
package com.quavatra.anquanqi.activity;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.model.AppQuestionModel;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.umeng.analytics.MobclickAgent;

public class QuestionDetailActivity extends BaseSwipeBackActivity {

    private Context mContext;
    private ImageView imgBack;
    /**
     * One instance serves the back, cover and start views, and onNoDoubleClick tells them apart by
     * reference.
     */
    private MyClickListener listener = new MyClickListener();
    private TextView tvQuestionTitle, tvQuestion, tvTitle;
    private VideoView videoView;
    private ImageView imgVideoStart, imgVideoBg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the context is set before anything in the base class
        // could run.
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questions_detail);
        MobclickAgent.onEvent(mContext, "QuestionDetailActivity_onCreate");
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        tvQuestionTitle = (TextView) findViewById(R.id.tvQuestionTitle);
        tvQuestion = (TextView) findViewById(R.id.tvQuestion);
        videoView = (VideoView) findViewById(R.id.videoView);
        imgVideoBg = (ImageView) findViewById(R.id.imgVideoBg);
        imgVideoStart = (ImageView) findViewById(R.id.imgVideoStart);
    }

    private void initData() {
        imgBack.setVisibility(View.VISIBLE);
        tvTitle.setText("常见问题");
        // If the extra is missing, the labels keep their layout defaults and the video gets no
        // URI, so a later tap on the cover or start button has nothing to play.
        AppQuestionModel question = (AppQuestionModel) getIntent().getSerializableExtra("APP_QUESTION");
        if (question != null) {
            tvQuestionTitle.setText(question.title);
            tvQuestion.setText(question.content);
            Uri uri = Uri.parse(question.resourse_url);
            MediaController mediaController = new MediaController(this);
            // The controller lets the user pause and seek once playback has begun.
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(uri);
            videoView.requestFocus();
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    // Both channels are set to zero, so the video always plays silent.
                    player.setVolume(0, 0);
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // Restarts after the first natural end; setting looping afterwards makes every
                    // later run repeat without reaching this callback again.
                    player.start();
                    player.setLooping(true);
                }
            });
        }
    }

    private void bindListener() {
        imgBack.setOnClickListener(listener);
        imgVideoBg.setOnClickListener(listener);
        imgVideoStart.setOnClickListener(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause so the analytics library can measure the time spent on this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private class MyClickListener extends NoDoubleViewClickListener {
        @Override
        public void onNoDoubleClick(View v) {
            if (v == imgBack) {
                finish();
            } else if (v == imgVideoBg || v == imgVideoStart) {
                // The cover and start button sit over the video; hiding both before start keeps
                // them from blocking the playing frames.
                imgVideoBg.setVisibility(View.GONE);
                imgVideoStart.setVisibility(View.GONE);
                videoView.start();
            }
        }
    }
}
