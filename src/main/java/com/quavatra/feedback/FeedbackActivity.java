package com.quavatra.feedback;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.ToastTool;

/**
 * 意见反馈：输入内容后提交，保存到云端表 Feedback。
 */
public class FeedbackActivity extends BaseSwipeBackActivity {

    private ImageView imgBack;
    private TextView tvTitle;
    private EditText etFeedback;
    private Button btnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        etFeedback = (EditText) findViewById(R.id.etFeedback);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        tvTitle.setText("意见反馈");
        imgBack.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
        btnSubmit.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        String content = etFeedback.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastTool.showToast("请输入反馈内容");
            return;
        }
        btnSubmit.setEnabled(false);
        AVObject feedback = new AVObject("Feedback");
        feedback.put("content", content);
        feedback.put("packagename", CommonData.PACKAGENAME);
        feedback.put("version", CommonData.LOCAL_VERSION);
        feedback.put("channel", CommonData.channelId);
        if (AVUser.getCurrentUser() != null) {
            feedback.put("user", AVUser.getCurrentUser());
        }
        feedback.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    ToastTool.showToast("感谢您的反馈");
                    finish();
                } else {
                    btnSubmit.setEnabled(true);
                    ToastTool.showToast("提交失败：" + e.getMessage());
                }
            }
        });
    }
}
