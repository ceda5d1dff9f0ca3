/*
 * Composes and posts a single question. On open it asks QandATool whether to show its login
 * prompt. The send button trims the text and rejects an empty question or a missing current user.
 * It then filters the text through SensitiveHelper and saves a QuestionModel through AnswerServer.
 * On success it returns RESULT_OK, which the question list screens check before reloading their
 * first page.
 */
package com.quavatra.answer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.answer.model.QuestionModel;
import com.quavatra.answer.network.AnswerServer;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.listener.ILoginListener;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.ToastTool;
import com.quavatra.base.util.sensitive.SensitiveHelper;
import com.quavatra.forum.R;

public class AskActivity extends BaseSwipeBackActivity implements View.OnClickListener, ILoginListener {

    private EditText content;
    private ImageView imgBack;
    private TextView tvSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask);

        // The return value is ignored, so the screen stays open whether or not the prompt is
        // scheduled, and onLogin below does nothing with the outcome.
        QandATool.showLoginDialog(this, this);

        content = (EditText) findViewById(R.id.edit);
        content.setLongClickable(false);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        tvSend = (TextView) findViewById(R.id.tvSend);

        imgBack.setOnClickListener(this);
        tvSend.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            onBackPressed();
        } else if (v == tvSend) {
            // The same trimmed text is read again below, so a question of only spaces is rejected
            // here rather than saved as an empty string.
            if (TextUtils.isEmpty(content.getText().toString().trim())) {
                ToastTool.showToast("您还没有提出问题");
                return;
            }

            // Without a current user the save is not attempted, and this is also the user stored
            // on the question below.
            if(AVUser.getCurrentUser() == null){
                ToastTool.showToast("登录过期，请重新登录后提问");
                return;
            }

            String str = content.getText().toString().trim();
            // The filtered result, not the raw input, is what is stored as the question content.
            str = SensitiveHelper.scanSensitiveWord(str);

            QuestionModel question = new QuestionModel();
            question.version = CommonData.LOCAL_VERSION_CODE;
            question.user = AVUser.getCurrentUser();
            question.content = str;
            question.anonymous = false;
            question.checked = true;
            question.createTime = System.currentTimeMillis();
            question.updateTime = System.currentTimeMillis();

            showProgressDialog("正在发表...");

            AnswerServer.sendAsk(question, new SaveCallback() {
                @Override
                public void done(AVException e) {
                    // Closed before both branches so the progress dialog never stays up after the
                    // save reports back.
                    closeProgressDialog();
                    if (e == null) {
                        ToastTool.showToast("提问成功！");
                        // The 500 ms delay keeps the success toast visible before the activity
                        // finishes, and RESULT_OK is what makes the calling list refresh.
                        BaseApplication.runOnUiThreadDelay(new Runnable() {
                            @Override
                            public void run() {
                                setResult(RESULT_OK);
                                finish();
                            }
                        }, 500);
                    } else {
                        // On failure the activity stays open with the typed text, so the user can
                        // press send again.
                        ToastTool.showToast("提问失败" + e.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public void onLogin(String source, int result, int isUserInfoFull) {
    }

}
