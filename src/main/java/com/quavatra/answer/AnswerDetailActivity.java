/*
 * Displays one answer under its question, together with the answerer's avatar and nickname, and
 * lets the user like it once. Both models arrive as Parcelable extras named "answer" and
 * "question". Opening the screen adds to the answer's viewer count on the server. The like button
 * starts disabled when a local value stored under "answer_like_" plus the answer id is non-empty;
 * tapping it sends a like and disables the button. The reply layout gets a listener but is hidden.
 */
package com.quavatra.answer;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.Tool.ForumUserCenter;
import com.quavatra.Tool.ImageOption;
import com.quavatra.Tool.WriteDiaryPicHelper;
import com.quavatra.answer.model.BaseModel;
import com.quavatra.answer.network.AnswerServer;
import com.quavatra.answer.tool.AnswerTool;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.forum.R;
import com.quavatra.forum.tool.TextTool;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AnswerDetailActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private ImageView imgBack;

    private BaseModel answerModel, questionModel;
    private RelativeLayout likeLayout, answerLayout;

    private TextView like, title_question, content;

    private ImageView userIcon;
    private TextView userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras are required; there is no fallback when either one is absent.
        answerModel = getIntent().getExtras().getParcelable("answer");
        questionModel = getIntent().getExtras().getParcelable("question");

        // This runs on every onCreate, so a recreated activity, for example after a rotation,
        // counts another view.
        AnswerServer.addAnswerViewerCount(answerModel.objectId);

        setContentView(R.layout.activity_answer_detail);
        imgBack = findViewById(R.id.imgBack);
        content = findViewById(R.id.content);
        imgBack.setOnClickListener(this);

        userIcon = findViewById(R.id.user_icon);
        userName = findViewById(R.id.username);

        likeLayout = findViewById(R.id.likeLayout);
        answerLayout = findViewById(R.id.answerLayout);

        // Both action rows get a state selector built from a white and a light grey drawable.
        likeLayout.setBackgroundDrawable(SelectorHelp.newSeletor(new ColorDrawable(0xffffffff), new ColorDrawable(0xffe0e0e0)));
        answerLayout.setBackgroundDrawable(SelectorHelp.newSeletor(new ColorDrawable(0xffffffff), new ColorDrawable(0xffe0e0e0)));

        // Although it has a listener, onClick has no branch for answerLayout, so even a visible
        // row would do nothing.
        answerLayout.setVisibility(View.GONE);

        likeLayout.setOnClickListener(this);
        answerLayout.setOnClickListener(this);

        like = findViewById(R.id.like);
        TextView answerHer = findViewById(R.id.answerher);

        Drawable likeDrawable = getResources().getDrawable(R.drawable.discuss_zan_normal);
        // setCompoundDrawables draws nothing unless bounds are set, so each icon is sized to a
        // 25dp square first.
        likeDrawable.setBounds(0, 0, DisplayUtil.dip2px(25), DisplayUtil.dip2px(25));

        like.setCompoundDrawablePadding(DisplayUtil.dip2px(5));
        like.setCompoundDrawables(likeDrawable, null, null, null);

        Drawable answerDrawable = getResources().getDrawable(R.drawable.discuss_gegntie);
        answerDrawable.setBounds(0, 0, DisplayUtil.dip2px(25), DisplayUtil.dip2px(25));
        answerHer.setCompoundDrawablePadding(DisplayUtil.dip2px(5));
        answerHer.setCompoundDrawables(answerDrawable, null, null, null);

        title_question = findViewById(R.id.title_question);

        WriteDiaryPicHelper.parseText(title_question, questionModel.content, true, null);
        WriteDiaryPicHelper.parseText(content, answerModel.content, true, null);

        setUserInfo();

        // Any non-empty stored value counts as liked; the value itself is never read. This check
        // runs only in onCreate.
        if (!TextUtils.isEmpty(AnswerTool.getValue("answer_like_" + answerModel.objectId))) {
            setLikeClickable(false);
        }
    }

    public void setUserInfo() {
        // The answer's user is resolved through ForumUserCenter. The nickname falls back to the
        // app name and passes through splitPhone before display.
        String url = ForumUserCenter.getInstance().getUserIconUrl(answerModel.user);
        ImageLoader.getInstance().displayImage(url, userIcon, ImageOption.getRoundOptions());

        String nickName = ForumUserCenter.getInstance().getUserNickName(answerModel.user, getResources().getString(R.string.app_name));
        nickName = TextTool.splitPhone(nickName);
        userName.setText(nickName);
    }

    @Override
    public void onClick(View v) {
        // Clicks from other views fall through with no effect.
        if (v == imgBack) {
            onBackPressed();
        } else if (v == likeLayout) {
            // The button is disabled right away without waiting for the server call. This method
            // writes no local like marker; the onCreate check reads one by key.
            AnswerServer.addAnswerLikeCount(answerModel.objectId);
            setLikeClickable(false);
        }
    }

    /**
     * Both branches rebuild the icon because setCompoundDrawables replaces it. false shows the
     * clicked icon with "已赞过", and true restores the normal icon with "赞一个".
     */
    public void setLikeClickable(boolean clickable) {
        likeLayout.setClickable(clickable);
        if (clickable) {
            Drawable likeDrawable = getResources().getDrawable(R.drawable.discuss_zan_normal);
            likeDrawable.setBounds(0, 0, DisplayUtil.dip2px(25), DisplayUtil.dip2px(25));
            like.setCompoundDrawablePadding(DisplayUtil.dip2px(5));
            like.setCompoundDrawables(likeDrawable, null, null, null);
            like.setText("赞一个");
        } else {
            Drawable likeDrawable = getResources().getDrawable(R.drawable.discuss_zan_click);
            likeDrawable.setBounds(0, 0, DisplayUtil.dip2px(25), DisplayUtil.dip2px(25));
            like.setCompoundDrawablePadding(DisplayUtil.dip2px(5));
            like.setCompoundDrawables(likeDrawable, null, null, null);
            like.setText("已赞过");
        }
    }
}
