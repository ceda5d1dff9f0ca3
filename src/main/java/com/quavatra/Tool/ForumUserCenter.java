/*
 * The app's singleton user centre, extending UserCenter. It supplies a default avatar resource and
 * a dialog that blocks posting for guests or for users whose "forbidden" flag is set.
 * showForbiddenDialog returns false when no dialog is needed and true when it schedules one, so
 * callers can use the result to stop an action. BindPhone calls savePhone on this instance when a
 * phone number is confirmed.
 */
package com.quavatra.Tool;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.common.UserCenter;
import com.quavatra.base.util.CommonData;
import com.quavatra.forum.R;

public class ForumUserCenter extends UserCenter {
    /**
     * 0 means no icon has been set, and getDefaultIcon then falls back to the bundled drawable.
     */
    private int defaultIcon = 0;

    /**
     * Holder-class idiom: the instance is created when SingletonHandler is first loaded.
     */
    public static ForumUserCenter getInstance() {
        return SingletonHandler.singleton;
    }

    private static class SingletonHandler {
        private static ForumUserCenter singleton = new ForumUserCenter();
    }

    private ForumUserCenter() {
    }

    /**
     * Returns false without a dialog only for a logged-in user whose "forbidden" flag is false.
     * Otherwise it schedules the dialog and returns true.
     */
    public boolean showForbiddenDialog(final Activity context) {

        if (isLogin() && !AVUser.getCurrentUser().getBoolean("forbidden")) {
            return false;
        }

        final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);

        LayoutInflater inflater = context.getLayoutInflater();

        View view = inflater.inflate(
                R.layout.login_guide_layout, null);

        TextView tip1 = (TextView) view.findViewById(R.id.tip1);
        // The same dialog serves two cases: a logged-in but banned user gets the appeal text, and
        // a guest gets the login prompt.
        tip1.setText(isLogin() ? "你可以通过用户反馈申请解封" : "小伙伴们都已经登录咯");
        TextView tip2 = (TextView) view.findViewById(R.id.tip2);
        tip2.setText(isLogin() ? "您的账号被禁止发言" : "您还没有登录,请先登录");

        dialog.setContentView(view);

        Button button = (Button) view.findViewById(R.id.login);
        button.setText("确定");
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = CommonData.screenWidth;
        // Height is set from width at 130:108, for example 1080 wide gives 1300 high.
        lp.height = CommonData.screenWidth * 130 / 108;
        dialog.onWindowAttributesChanged(lp);

        window.setWindowAnimations(R.style.PopdownAnimation);
        // Shown after 200 ms on the UI thread, unless the activity is finishing by then.
        BaseApplication.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                if (!context.isFinishing()) {
                    dialog.show();
                }

            }
        }, 200);

        return true;
    }

    public void setDefaultIcon(int defaultIcon) {
        this.defaultIcon = defaultIcon;
    }

    @Override
    public int getDefaultIcon() {
        // For example, after setDefaultIcon(0) or with nothing set, this returns
        // R.drawable.default_user_icon.
        return defaultIcon == 0 ? R.drawable.default_user_icon : defaultIcon;
    }

    @Override
    public void doLogout() {

    }

    @Override
    public void doLoginSucess() {

    }

    @Override
    public void uploadUserData() {

    }

    @Override
    public void downloadUserData(ILeanCloudAsynListener callback) {

    }
}
