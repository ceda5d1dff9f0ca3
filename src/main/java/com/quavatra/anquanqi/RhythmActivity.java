/*
 * Launch activity that records screen metrics, then leads the user through three steps in order:
 * the privacy agreement (until accepted), the welcome page (once per FIRST_WELCOME_VERSION), and
 * then the screen chosen by enter. Each step either skips straight to the next one based on a
 * stored RhythmUtil value or shows a view whose callback moves on. The activity finishes once it
 * has started the next screen.
 */
package com.quavatra.anquanqi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import com.quavatra.anquanqi.activity.LoginActivity;
import com.quavatra.anquanqi.activity.RhythmMainActivity;
import com.quavatra.anquanqi.activity.RhythmSettingsActivity;
import com.quavatra.anquanqi.view.CheckPassWelcomeView;
import com.quavatra.base.util.AppStatusManager;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.view.PrivacyView;

/**
 * 启动页：隐私协议 > 欢迎页 > 经期设置 / 密码锁 / 主页面
 */
public class RhythmActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 正常启动，主页面只在状态2时构建界面
        AppStatusManager.getInstance().setAppStatus(2);
        // The screen metrics are stored in CommonData for later code, such as fitWidth in
        // WriteDiaryPicHelper, which reads screenWidth.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        CommonData.screenWidth = dm.widthPixels;
        CommonData.screenHeight = dm.heightPixels;
        CommonData.screenDesiny = dm.density;
        // 进程被回收后重建的页面全部关闭，按正常启动处理
        if (getIntent().getIntExtra("key_home_action", 0) == 9) {
            RhythmApp.allFinish();
        }
        showPrivacy();
    }

    private void showPrivacy() {
        // Only the exact stored value "success" skips the agreement view.
        if ("success".equals(RhythmUtil.getValue("agreement"))) {
            showWelcome();
            return;
        }
        PrivacyView privacyView = new PrivacyView(this);
        privacyView.bindCallback(new PrivacyView.IPrivacyCallback() {
            @Override
            public void onAgreement() {
                showWelcome();
            }

            @Override
            public void onCancel() {
                // Declining closes the launch screen without entering the app.
                finish();
            }
        });
        setContentView(privacyView);
    }

    private void showWelcome() {
        // The welcome view appears whenever the stored version differs from FIRST_WELCOME_VERSION,
        // so changing that constant shows it again.
        if (RhythmUtil.getValue("first_welcome_version").equals(CommonData.FIRST_WELCOME_VERSION)) {
            enter();
            return;
        }
        CheckPassWelcomeView welcomeView = new CheckPassWelcomeView(this);
        welcomeView.setWelcomeClickListener(new CheckPassWelcomeView.IWelcomeClickListener() {
            @Override
            public void onWelcomeClick() {
                enter();
            }
        });
        setContentView(welcomeView);
    }

    private void enter() {
        Intent intent = new Intent();
        // Order matters: an empty RHYTHM value always leads to settings first. The lock screen is
        // used only when pwd_state is "1" and a password is stored.
        if (TextUtils.isEmpty(RhythmUtil.getValue("RHYTHM"))) {
            intent.setClass(this, RhythmSettingsActivity.class);
        } else if ("1".equals(RhythmUtil.getValue("pwd_state")) && !TextUtils.isEmpty(RhythmUtil.getValue("app_password"))) {
            intent.setClass(this, LoginActivity.class);
        } else {
            intent.setClass(this, RhythmMainActivity.class);
        }
        startActivity(intent);
        // Finishing here keeps Back on the next screen from returning to the launch flow.
        finish();
    }
}
