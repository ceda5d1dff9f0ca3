/*
 * Screen where the user writes an answer to one question and publishes it. onCreate shows the
 * question passed in the Intent. The send button checks for non-empty text and a logged-in user,
 * filters sensitive words, builds an AnswerModel and hands it to AnswerServer.sendAnswer. The
 * progress dialog opened before sending is closed in the save callback, and on success the
 * activity returns RESULT_OK and finishes half a second later.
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
import com.quavatra.Tool.WriteDiaryPicHelper;
import com.quavatra.answer.model.AnswerModel;
import com.quavatra.answer.model.BaseModel;
import com.quavatra.answer.model.QuestionModel;
import com.quavatra.answer.network.AnswerServer;
import com.quavatra.base.BaseApplication;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.ToastTool;
import com.quavatra.base.util.sensitive.SensitiveHelper;
import com.quavatra.forum.R;

/**
 * 回答问题：extra "question" 为所答问题，发表成功后 RESULT_OK
 */
public class WriteAnswerActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private EditText content;
    private ImageView imgBack;
    private TextView tvSend;
    private BaseModel questionModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_answer);

        // getExtras() and the parcelable are used without null checks, so the caller must supply
        // them. The value is read as BaseModel, so a QuestionModel or any other subclass works.
        questionModel = getIntent().getExtras().getParcelable("question");

        TextView question = (TextView) findViewById(R.id.title_question);
        WriteDiaryPicHelper.parseText(question, questionModel.content, true, null);

        content = (EditText) findViewById(R.id.edit);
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
            // Whitespace-only text counts as empty; the trimmed text is what gets checked and
            // sent.
            if (TextUtils.isEmpty(content.getText().toString().trim())) {
                ToastTool.showToast("您还没有写回答");
                return;
            }

            // Checked at send time because the login may have ended while the screen was open; the
            // same user is then stored on the answer.
            if (AVUser.getCurrentUser() == null) {
                ToastTool.showToast("登录过期，请重新登录后回答");
                return;
            }

            // The return value of the scan, not the raw input, becomes the answer content.
            String str = SensitiveHelper.scanSensitiveWord(content.getText().toString().trim());

            AnswerModel answer = new AnswerModel();
            answer.version = CommonData.LOCAL_VERSION_CODE;
            answer.user = AVUser.getCurrentUser();
            answer.content = str;
            // Only the question's id and content are copied into a fresh QuestionModel; sendAnswer
            // needs the id to point the answer at its question.
            answer.replyTo = new QuestionModel();
            answer.replyTo.objectId = questionModel.objectId;
            answer.replyTo.content = questionModel.content;
            answer.createTime = System.currentTimeMillis();

            showProgressDialog("正在发表...");

            AnswerServer.sendAnswer(answer, new SaveCallback() {
                @Override
                public void done(AVException e) {
                    // Runs on success and failure alike, so the dialog is closed in both cases.
                    closeProgressDialog();
                    if (e == null) {
                        ToastTool.showToast("回答成功！");
                        // The caller sees RESULT_OK only after a successful save, 500 ms after the
                        // success toast.
                        BaseApplication.runOnUiThreadDelay(new Runnable() {
                            @Override
                            public void run() {
                                setResult(RESULT_OK);
                                finish();
                            }
                        }, 500);
                    } else {
                        // On failure the activity stays open with the text intact, so the user can
                        // tap send again.
                        ToastTool.showToast("回答失败" + e.getMessage());
                    }
                }
            });
        }
    }
}
