/*
 * Runs the app's main screen and its startup tasks. onCreate asks AppStatusManager for the process
 * status: -1 relaunches the package and finishes, while only 2 inflates the layout, registers for
 * EventBus and runs initData. initData runs a cached update check, the praise request, a
 * SharedPreferences cleanup, a background file delete and a red pocket request. Most public
 * methods forward to swipBaseView and check it for null first, since any status but 2 leaves it
 * unset. The praise flow runs from checkPraise to showPraiseDialog, and from its type 2 dialog to
 * showPraiseDialog1; addPraise reports a store visit on a worker thread.
 */
package com.quavatra.anquanqi.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.avos.avoscloud.AVUser;
import com.quavatra.addam.ChapingHelper;
import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.RhythmApp;
import com.quavatra.anquanqi.activity.ui.MoreView;
import com.quavatra.anquanqi.activity.ui.SwipBaseView;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.anquanqi.view.slideview.SlideBodyView;
import com.quavatra.anquanqi.vip.VipCenter;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.eventbus.MessageEvent;
import com.quavatra.base.listener.IHttpCallback;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.AppStatusManager;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.RedPocketUtils;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.base.util.ToastTool;
import com.quavatra.base.util.XDns;
import com.quavatra.base.view.MyProgressDialog;
import com.quavatra.base.view.RedPacketsDialog;
import com.quavatra.feedback.FeedbackActivity;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 页面主窗口
 */
public class RhythmMainActivity extends AppCompatActivity {

    // 窗口管理
    public SwipBaseView swipBaseView;
    /**
     * Static handle to the running screen, assigned only in the status 2 branch of onCreate; no
     * shown method ever sets it back to null.
     */
    public static RhythmMainActivity _instance = null;
    private Dialog noticeDialog;// 评价提示框
    private Dialog praiseDialog;// 二次评价提示框

    /**
     * Day-level pattern, so every launch on the same calendar day yields the same string; that
     * lets one saved value mark the interstitial as already closed today.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private MyProgressDialog proDialog = null; // 进度框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RhythmApp.addActivity(this);
        // Status values other than -1 and 2 match no case, leaving no layout, no EventBus
        // registration and a null swipBaseView.
        switch (AppStatusManager.getInstance().getAppStatus()) {
            case -1:
                // 进程被回收后重新启动应用
                protectApp("com.quavatra.anquanqi");
                break;
            case 2:
                _instance = this;
                EventBus.getDefault().register(this);
                View root = getLayoutInflater().inflate(R.layout.activity_rhythm_main, null);
                setContentView(root);
                initHolder();
                initData();
                bindListener();
                // 沉浸式状态栏
                BaseSwipeBackActivity.setColor(this, root);
                break;
        }
        // 插屏广告

        ChapingHelper.toutiao_id = "YOUR_TOUTIAO_AD_ID";
        ChapingHelper.gdt_id = "YOUR_GDT_AD_ID";
        // The ad is attempted whenever the stored day differs from today's formatted date,
        // including on the first launch.
        if(!RhythmUtil.getValue("last_chaping_time").equals(sdf.format(new Date()))){
            // Posted 1.5 seconds later so the ad opens after the screen has started.
            BaseApplication.runOnUiThreadDelay(()->{
                ChapingHelper.showChaping(this, (callback_type, message, ext) -> {
                    // Only a "close" message records today's date, so an ad that fails or reports
                    // anything else is tried again on the next launch.
                    if (message.equals("close")) {
                        RhythmUtil.saveValue("last_chaping_time", sdf.format(new Date()));
                    }
                });
            }, 1500L);
        }
    }

    /**
     * 屏幕旋转监听
     *
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-reads display metrics after rotation and stores them in shared CommonData statics
        // that other code reads, then invalidates the swipe view so it redraws with the new size.
        super.onConfigurationChanged(newConfig);
        // 重新计算宽高
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        CommonData.screenWidth = dm.widthPixels;
        CommonData.screenHeight = dm.heightPixels;
        CommonData.screenDesiny = dm.density;
        if (swipBaseView != null)
            swipBaseView.invalidate();
    }

    protected void protectApp(String packagename) {
        try {
            // Gets the launch intent of the given package and starts it; any exception from lookup
            // or start shows a toast instead and skips finish, so this screen stays open.
            Intent intent = RhythmMainActivity.this.getPackageManager().getLaunchIntentForPackage(packagename);
            RhythmMainActivity.this.startActivity(intent);
            finish();
        } catch (Exception e) {
            Toast toast = Toast.makeText(this, "没有安装", Toast.LENGTH_LONG);
            toast.show();
        }
    }


    /**
     * 清空友盟多余配置文件
     */
    private void clearUMengOnlineConfig() {
        // Clears every key in that preference file and uses commit, which writes synchronously on
        // the calling thread, here the main thread during onCreate.
        SharedPreferences onLineData = RhythmApp.applicationContext.getSharedPreferences("onlineconfig_agent_online_setting_" + CommonData.PACKAGENAME, MODE_MULTI_PROCESS);
        if (onLineData != null) {
            SharedPreferences.Editor editor = onLineData.edit();
            editor.clear();
            editor.commit();
        }
    }

    private void initHolder() {
        swipBaseView = (SwipBaseView) findViewById(R.id.swipBaseView);
    }

    /**
     * Order of startup work: update dialog from cached data first, then the background praise
     * request, the preference cleanup, the icon delete and the red pocket request.
     */
    private void initData() {
        // 检测更新
        checkVersion();
        checkPraise();
        // 清除友盟无用配置文件
        clearUMengOnlineConfig();
        // Deletes a cached icon file off the main thread; a failure is swallowed and does not
        // affect startup.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DisplayUtil.deleteBitmap(CommonData.ALBUM_PATH + "icon_img/", "anquanqi_icon_img.png");
                } catch (Exception e) {

                }
            }
        });
        // openRedPocket runs only when this request reports a response; whether to show anything
        // is decided there.
        RedPocketUtils.requestPocket(new IHttpCallback() {
            @Override
            public void onResponse(Object obj) {
                openRedPocket();
            }
        });


    }

    private void checkPraise() {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                String prefixUrl = "http://api.example/cloud/checkPraise.action?";
                // Query carries the package name and channel id so the server can answer per
                // build.
                String url = prefixUrl + "packagename=" + CommonData.PACKAGENAME + "&channel=" + CommonData.channelId;
                try {
                    // A new client per call with 3 second connect, write and read timeouts, a 1500
                    // passed to XDns, and no automatic retry, so a slow network fails quickly into
                    // the catch below.
                    OkHttpClient okHttpClient = new OkHttpClient.Builder()
                            .connectTimeout(3000, TimeUnit.MILLISECONDS)  //设置连接超时时间
                            .writeTimeout(3000, TimeUnit.MILLISECONDS)    //设置写的超时时间
                            .readTimeout(3000, TimeUnit.MILLISECONDS)     //设置读取超时时间
                            .dns(new XDns(1500))
                            .retryOnConnectionFailure(false)
                            .build();

                    Request request = new Request.Builder()
                            .get()
                            .url(url)
                            .build();
                    Response response = okHttpClient.newCall(request).execute();
                    // The raw body is cached under "checkversion" before any checks, even when no
                    // prompt follows.
                    String jsonStr = response.body().string();
                    RhythmUtil.saveValue("checkversion",jsonStr);
                    String value = RhythmUtil.getValue("first_load_app");
                    // An empty first_load_app skips the prompt entirely; a non-numeric value makes
                    // parseLong throw, which the catch below absorbs.
                    if (!TextUtils.isEmpty(value)) {
                        long saveTime = Long.parseLong(value);
                        long currentTime = System.currentTimeMillis();
                        // 首次启动三天后才提示评价
                        if (currentTime - saveTime >= 259200000L) {
                            // Posted to the UI thread with a 10 second delay; a body of "1" asks
                            // for a review, "2" asks for feedback first, and any other text shows
                            // nothing.
                            RhythmApp.runOnUiThreadDelay(new Runnable() {
                                @Override
                                public void run() {
                                    if ("1".equals(jsonStr)) {
                                        showPraiseDialog(1);
                                    } else if ("2".equals(jsonStr)) {
                                        showPraiseDialog(2);
                                    }
                                }

                            }, 10000L);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void openRedPocket() {
        // The dialog needs both a nonzero VipCenter.isVip result and a non-empty stored
        // "red_pocket" value.
        AVUser user = AVUser.getCurrentUser();
        int vip = VipCenter.isVip(user);
        String pocket = RhythmUtil.getValue("red_pocket");
        if (vip != 0 && !TextUtils.isEmpty(pocket)) {
            RedPacketsDialog.show(this, "drawable://2131231226", "");
        }
    }

    /**
     * 检查更新
     */
    private boolean checkVersion() {
        // Reads update data cached under "update_info"; an empty value or the literal text "null"
        // skips the check and returns false.
        String json = RhythmUtil.getValue("update_info");
        if (!TextUtils.isEmpty(json) && !"null".equals(json)) {
            try {
                JSONObject jsonObj = new JSONObject(json);
                // Each field is written into shared CommonData before the version compare; a
                // missing key throws JSONException, leaving earlier fields updated and later ones
                // unchanged, and the method returns false.
                CommonData.UPDATE_VERSION_DES = jsonObj.getString("description");
                CommonData.UPDATE_VERSION_SIZE = jsonObj.getLong("filesize");
                CommonData.SERVER_VERSION = jsonObj.getString("version_name");
                CommonData.SERVER_VERSION_CODE = jsonObj.getInt("version_code");
                CommonData.APK_URL = jsonObj.getString("loadUrl");
                // Prompts only when the server code is higher, e.g. server 12 against local 11
                // shows the dialog, while 11 against 11 does not.
                if (CommonData.SERVER_VERSION_CODE > CommonData.LOCAL_VERSION_CODE) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("发现新版本");
                    builder.setMessage("最新版本:" + CommonData.SERVER_VERSION + "\n最新版本大小:"
                            + RhythmUtil.getFormatSize(CommonData.UPDATE_VERSION_SIZE)
                            + "\n更新内容：\n" + CommonData.UPDATE_VERSION_DES);
                    builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // Opens the app's store page through a market URI; a missing store
                                // app throws and is reported by toast.
                                intent.setData(Uri.parse("market://details?id=" + CommonData.PACKAGENAME));
                                startActivity(intent);
                            } catch (Exception e) {
                                ToastTool.showToast("您的手机上没有安装Android应用市场");
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.create().show();
                    // True only when the dialog was shown; initData ignores this value.
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return false;
    }

    private void showPraiseDialog(int type) {
        // Overwrites first_load_app with a fixed constant before any dialog is built, so the
        // three-day check in checkPraise next compares against that constant instead of the first
        // launch time.
        RhythmUtil.saveValue("first_load_app", "4102329599000");
        // Dismisses any earlier dialog so the field holds only the latest instance.
        if (null != noticeDialog) {
            noticeDialog.dismiss();
            noticeDialog = null;
        }
        noticeDialog = new Dialog(this, R.style.MyDialog);
        noticeDialog.setContentView(R.layout.view_praise_dialog);
        TextView tvContent = (TextView) noticeDialog.findViewById(R.id.tvContent);
        TextView tvNoticeOk = (TextView) noticeDialog.findViewById(R.id.tvNoticeOk);
        TextView tvNoticeCancel = (TextView) noticeDialog.findViewById(R.id.tvNoticeCancel);
        // Type 1 wires the cancel button as ignore and the ok button as the store link; type 2
        // turns cancel into a feedback link and ok into a path to the second dialog; any other
        // type shows the layout with no texts or listeners set here.
        if (type == 1) {
            tvContent.setText("喜欢我们的应用吗？给个好评鼓励下吧!");
            tvNoticeCancel.setText("忽略");
            tvNoticeCancel.setTextColor(getResources().getColor(R.color.font_color));
            tvNoticeCancel.setBackground(null);
            tvNoticeCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(RhythmMainActivity.this, "praise_ignore");
                    noticeDialog.dismiss();
                }
            });
            tvNoticeOk.setText("去好评");
            tvNoticeOk.setTextColor(getResources().getColor(R.color.white));
            tvNoticeOk.setBackground(getResources().getDrawable(R.drawable.btn_jisuan));
            tvNoticeOk.setOnClickListener(new NoDoubleViewClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    try {
                        MobclickAgent.onEvent(RhythmMainActivity.this, "praise_ok");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + CommonData.PACKAGENAME));
                        startActivity(intent);
                        // Reported only after startActivity returns without throwing, so a failed
                        // store launch is never counted.
                        addPraise();
                    } catch (Exception e) {
                        ToastTool.showToast("您的手机上没有安装Android应用市场");
                        e.printStackTrace();
                    }
                    noticeDialog.dismiss();
                }
            });

        } else if (type == 2) {

            tvContent.setText("对应用有什么意见或者建议记得告诉我们哟!");
            tvNoticeCancel.setText("去反馈");
            tvNoticeCancel.setTextColor(getResources().getColor(R.color.white));
            tvNoticeCancel.setBackground(getResources().getDrawable(R.drawable.btn_jisuan));
            tvNoticeCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(RhythmMainActivity.this, "praise_feed");
                    Intent it = new Intent(RhythmMainActivity.this, FeedbackActivity.class);
                    startActivity(it);
                    noticeDialog.dismiss();
                }
            });
            tvNoticeOk.setText("没有");
            tvNoticeOk.setTextColor(getResources().getColor(R.color.font_color));
            tvNoticeOk.setBackground(null);
            tvNoticeOk.setOnClickListener(new NoDoubleViewClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    MobclickAgent.onEvent(RhythmMainActivity.this, "praise_next");
                    // Opens the second dialog before dismissing this one.
                    showPraiseDialog1();
                    noticeDialog.dismiss();
                }
            });

        }

        noticeDialog.setCancelable(true);
        // The dialog can be requested 10 seconds after startup, so it is skipped if the activity
        // is finishing by then.
        if (!noticeDialog.isShowing() && !isFinishing())
            noticeDialog.show();
    }

    /**
     * Second-level praise prompt reached only from the type 2 dialog; it rebuilds praiseDialog
     * each time and wires just the store button.
     */
    private void showPraiseDialog1() {
        if (null != praiseDialog) {
            praiseDialog.dismiss();
            praiseDialog = null;
        }
        praiseDialog = new Dialog(this, R.style.MyDialog);
        praiseDialog.setContentView(R.layout.view_praise_dialog2);
        TextView tvNoticeOk = (TextView) praiseDialog.findViewById(R.id.tvNoticeOk);
        tvNoticeOk.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                try {
                    MobclickAgent.onEvent(RhythmMainActivity.this, "praise_ok1");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + CommonData.PACKAGENAME));
                    startActivity(intent);
                    addPraise();
                } catch (Exception e) {
                    ToastTool.showToast("您的手机上没有安装Android应用市场");
                    e.printStackTrace();
                }
                praiseDialog.dismiss();
            }
        });

        praiseDialog.setCancelable(true);
        if (!praiseDialog.isShowing() && !isFinishing())
            praiseDialog.show();
    }

    /**
     * Sends the praise report on a worker thread with the same short-timeout client settings as
     * checkPraise; the response is not read, and any failure is only printed.
     */
    private void addPraise() {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                String prefixUrl = "http://api.example/cloud/addPraise.action?";
                String url = prefixUrl + "packagename=" + CommonData.PACKAGENAME + "&channel=" + CommonData.channelId;
                try {
                    OkHttpClient okHttpClient = new OkHttpClient.Builder()
                            .connectTimeout(3000, TimeUnit.MILLISECONDS)  //设置连接超时时间
                            .writeTimeout(3000, TimeUnit.MILLISECONDS)    //设置写的超时时间
                            .readTimeout(3000, TimeUnit.MILLISECONDS)     //设置读取超时时间
                            .dns(new XDns(1500))
                            .retryOnConnectionFailure(false)
                            .build();

                    Request request = new Request.Builder()
                            .get()
                            .url(url)
                            .build();
                    okHttpClient.newCall(request).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void bindListener() {
    }

    /**
     * 存档
     */
    public void loadSave() {
        // Each forwarding method below does nothing while swipBaseView is null, which happens
        // whenever onCreate skipped the status 2 branch.
        if (null != swipBaseView)
            swipBaseView.loadSave();
    }

    /**
     * 加载存档
     */
    public void loadIllSave() {
        if (null != swipBaseView)
            swipBaseView.loadIllSave();
    }

    /**
     * 刷新周期数据
     */
    public void loadRhythm() {
        // Refreshes cycle data by calling the swipe view's onResume.
        if (null != swipBaseView)
            swipBaseView.onResume();
    }

    /**
     * 加载数据库
     */
    public void loadDB() {
        if (null != swipBaseView)
            swipBaseView.loadDB();
    }

    /**
     * 加载星级
     */
    public void loadStars() {
        if (null != swipBaseView)
            swipBaseView.loadStars();
    }

    /***
     * 停止上下移动的bar
     */
    public void stopScroll() {
        if (null != swipBaseView)
            swipBaseView.stopScroll();
    }

    /***
     * 开启上下移动的bar
     */
    public void startScroll() {
        if (null != swipBaseView)
            swipBaseView.startScroll();
    }

    /***
     * 显示uploading框
     *
     * @Title: showProgressDialog
     */
    public void showProgressDialog(String message) {
        // The dialog is created once, made non-cancelable and reused; the message text is replaced
        // on every call, even if it is already showing.
        if (proDialog == null) {
            proDialog = new MyProgressDialog(this);
            proDialog.setCancelable(false);
        }
        if (!proDialog.isShowing() && !proDialog.isShowing()) {
            proDialog.show();
        }
        proDialog.loadingDialogText.setText(message);
    }

    /***
     * 关闭uploading框
     *
     * @Title: closeProgressDialog
     */
    public void closeProgressDialog() {
        // Posts the dismiss to the UI thread, so this can be called from worker threads; it does
        // nothing if the dialog was never created or is hidden.
        RhythmApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != proDialog && proDialog.isShowing()) {
                    proDialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        if (null != swipBaseView) {
            // Runs on every resume, including the first one right after onCreate.
            swipBaseView.showOnes();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Removes this screen from the app's activity list before the framework teardown, then
        // drops the EventBus subscription.
        RhythmApp.removeActivity(this);
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 按键交给滑动视图处理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (null != swipBaseView) {
            // All key events, including back, go to the swipe view, and its result is returned
            // unchanged; the default handling runs only when there is no swipe view.
            return swipBaseView.onKeyDown(keyCode, event);
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results reach the swipe view before the default activity handling.
        if (null != swipBaseView)
            swipBaseView.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * MAIN thread mode delivers events on the main thread, so the view calls below are safe to
     * make from any poster.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(MessageEvent event) {
        // 发起登录消息
        if (event.eventType == 1001) {
            if (swipBaseView != null && swipBaseView.getMoreView() != null) {
                // Both payload fields are required; obj is cast to an Activity and obj1 to an
                // ILoginListener, so any other types throw ClassCastException here.
                if (event.obj != null && event.obj1 != null) {
                    // Slides to the last page, e.g. a body with 4 children slides to index 3,
                    // before the login dialog opens.
                    swipBaseView.doSlidingToIndex(((SlideBodyView) swipBaseView.getBodyView()).getChildCount() - 1);
                    MoreView.popLoginDialog((android.app.Activity) event.obj, (com.quavatra.base.listener.ILoginListener) event.obj1);
                }
            }
        }
    }


}
