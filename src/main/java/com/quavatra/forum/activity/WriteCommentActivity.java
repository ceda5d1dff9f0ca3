package com.quavatra.forum.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.base.util.ToastTool;
import com.quavatra.base.util.sensitive.SensitiveHelper;
import com.quavatra.forum.R;
import com.quavatra.forum.model.CommentModel;
import com.quavatra.forum.model.PostModel;
import com.quavatra.forum.network.ForumServer;

/**
 * 评论帖子：需要 "post" 参数，发表成功后以 RESULT_OK 返回 "comment"
 */
public class WriteCommentActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private ImageView imgBack;
    private TextView tvAsk;
    private EditText etContent;
    private PostModel postModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_comment);
        postModel = getIntent().getParcelableExtra("post");
        if (postModel == null) {
            ToastTool.showToast("未找到相应帖子");
            finish();
            return;
        }
        imgBack = (ImageView) findViewById(R.id.imgBack);
        tvAsk = (TextView) findViewById(R.id.tvAsk);
        etContent = (EditText) findViewById(R.id.etContent);
        tvAsk.setTextColor(SelectorHelp.newTextColorList(Color.WHITE, 0xffe0e0e0));
        imgBack.setOnClickListener(this);
        tvAsk.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            finish();
        } else if (v == tvAsk) {
            String str = etContent.getText().toString().trim();
            if (TextUtils.isEmpty(str)) {
                ToastTool.showToast("请输入评论内容");
                return;
            }
            final CommentModel send = new CommentModel();
            send.anonymous = false;
            send.content = SensitiveHelper.scanSensitiveWord(str);
            send.user = AVUser.getCurrentUser();
            // 只有楼主可以沿用帖子的匿名设置
            if (send.user != null && postModel.user != null
                    && send.user.getObjectId().equals(postModel.user.getObjectId())) {
                send.anonymous = postModel.anonymous;
            }
            send.receiver = postModel.user;
            send.lastUpdateTime = System.currentTimeMillis();
            send.replyModel = PostModel.class.getSimpleName();
            send.replyId = postModel.objectId;
            send.postModel = postModel;
            showProgressDialog("正在发表...");
            ForumServer.sendComment(send, new SaveCallback() {
                @Override
                public void done(AVException e) {
                    closeProgressDialog();
                    if (e == null) {
                        ToastTool.showToast("评论成功");
                        Intent data = new Intent();
                        data.putExtra("comment", send);
                        setResult(RESULT_OK, data);
                        finish();
                    } else {
                        ToastTool.showToast("评论失败：" + e.getMessage());
                    }
                }
            });
        }
    }
}
