/*
 * Shares process-wide settings and state as mutable public static fields. The values here are only
 * defaults until code elsewhere assigns them.
 */
package com.quavatra.base.util;

import android.os.Environment;

/**
 * 全局共享的数据：版本信息、屏幕尺寸、本地目录和几个页面地址。
 */
public class CommonData {

    /**
     * 应用在外部存储上的目录（以“/”结尾）
     */
    public static String ALBUM_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Rhythm/";

    public static String PACKAGENAME = "com.quavatra.anquanqi";

    /**
     * 渠道号
     */
    public static String channelId = "anquanqi";

    /**
     * 欢迎页版本：RhythmApp.check 按首次启动与否设置
     */
    public static String FIRST_WELCOME_VERSION = "1";

    // 本地版本，BaseApplication/RhythmApp 启动时从包信息读取
    public static String LOCAL_VERSION = "";
    public static int LOCAL_VERSION_CODE = 0;

    // 服务器上的最新版本，检查更新时写入
    public static String SERVER_VERSION = "";
    public static int SERVER_VERSION_CODE = 0;
    public static String UPDATE_VERSION_DES = "";
    public static long UPDATE_VERSION_SIZE = 0;
    public static String APK_URL = "";

    // 屏幕信息，启动页与 RhythmMainActivity 写入
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static float screenDesiny = 1f;

    /**
     * 被举报次数达到此数的帖子不再显示
     */
    public static int DEFAULT_REPORT_COUNT = 5;

    /**
     * 隐私政策与用户协议页面
     */
    public static String privacy = "file:////android_asset/privacy.htm";
    /**
     * Both are asset URLs that a WebView can load directly.
     */
    public static String protocol = "file:////android_asset/protocol.htm";
}
