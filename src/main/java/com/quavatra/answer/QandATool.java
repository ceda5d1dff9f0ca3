/*
 * Shared helpers for the Q&A screens: opening a question's answer list, and deciding whether the
 * user must be prompted before asking. showLoginDialog returns false when the account passes its
 * checks, which lets the caller continue. Otherwise it builds a dialog as wide as the screen,
 * shows it after 200 ms and returns true. The dialog's confirm button posts MessageEvent 1001 with
 * the activity and listener on EventBus, leaving the next step to that event's subscriber.
 */
package com.quavatra.answer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.quavatra.Tool.ForumUserCenter;
import com.quavatra.answer.model.BaseModel;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.eventbus.MessageEvent;
import com.quavatra.base.listener.ILoginListener;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.forum.R;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class QandATool {

    public static void gotoAnswerListActivity(Activity activity, BaseModel model) {
        Intent intent = new Intent(activity, AnswerListActivity.class);
        // The model goes in as the question extra, the same key the list screens use.
        intent.putExtra("question", model);
        activity.startActivity(intent);
    }

    public static boolean showLoginDialog(final Activity act, final ILoginListener listener) {
        // The default message, kept when the user is logged in but the account has no loginType
        // value.
        String tip = "您的用户身份尚未完善，请退出重新登录";

        if (!ForumUserCenter.getInstance().isLogin()) {
            tip = "您还没有登录,请先登录";
        } else {
            String loginType = AVUser.getCurrentUser().getString("loginType");
            if (!TextUtils.isEmpty(loginType)) {
                // Any non-empty loginType other than qq passes at once.
                if (!loginType.equals("qq")) {
                    return false;
                }
                // For qq accounts the stored result is parsed, and the prompt is skipped unless it
                // has a code field equal to the value tested below.
                String response = RhythmUtil.getValue("qq_json_result");

                try {
                    JSONObject json = new JSONObject(response);

                    if (!json.has("code") || !json.getString("code").equals("100030")) {
                        return false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unparseable stored data falls through to the prompt with the not-logged-in
                    // message.
                    tip = "您还没有登录,请先登录";
                }
            }
        }

        final Dialog dialog = new Dialog(act, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);

        View view = act.getLayoutInflater().inflate(R.layout.login_guide_layout, null);
        TextView tip1 = (TextView) view.findViewById(R.id.tip1);
        TextView tip2 = (TextView) view.findViewById(R.id.tip2);

        tip1.setText("小伙伴们都已经登录咯");
        tip2.setText(tip);

        dialog.setContentView(view);

        Button commit = (Button) view.findViewById(R.id.login);
        commit.setText("确定");
        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // The activity and listener travel in the event, so the subscriber can act for the
                // screen that asked.
                MessageEvent event = new MessageEvent(1001);
                event.obj = act;
                event.obj1 = listener;
                EventBus.getDefault().post(event);
            }
        });

        // Tapping the layout outside the button dismisses the dialog without posting the event.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = CommonData.screenWidth;
        // The height is 130/108 of the screen width, so a width of 1080 px gives 1300 px.
        lp.height = CommonData.screenWidth * 130 / 108;
        dialog.onWindowAttributesChanged(lp);
        dialogWindow.setWindowAnimations(R.style.PopdownAnimation);
        BaseApplication.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                // The activity is checked again when the delayed show runs, since it may be
                // finishing by the time the 200 ms pass.
                if (!act.isFinishing()) {
                    dialog.show();
                }
            }
        }, 200);
        // True means the prompt was scheduled, even if the activity finishes before it appears.
        return true;
    }
}
