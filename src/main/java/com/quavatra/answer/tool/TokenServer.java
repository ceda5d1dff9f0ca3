/*
 * Estimates the server's clock and builds signed query strings from it. getServerTime keeps one
 * server reading together with the local clock time at which it was taken. For up to an hour it
 * extrapolates from that pair; after that, or before any sync, it fetches the time over HTTP.
 * buildToken signs a caller's parameter string with that time and appends time, platform and
 * device-address fields. The cached pair is static, so every caller shares one sync.
 */
package com.quavatra.answer.tool;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.XDns;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TokenServer {

    private static final int TIME_BLOCK = 1000 * 60 * 60; // 默认每个小时跟服务器校验一次

    public static final String getServerTimeUrl = "http://api.service.example/getServerTime.action";
    public static final String serverUrl = "http://api.service.example/";

    public static TokenServer tokenServer;
    /**
     * Zero in either field means no successful sync yet. After each 200 reply both fields are
     * written together, so they always describe the same moment.
     */
    private static long SERVER_TIME = 0;
    private static long LOCAL_TIME = 0;

    public static TokenServer getInstance() {
        if (tokenServer == null) {
            tokenServer = new TokenServer();
        }
        return tokenServer;
    }

    public String getServerTime() {
        // 跟服务器同步时间
        if (SERVER_TIME != 0 && LOCAL_TIME != 0) {
            long nowTime = System.currentTimeMillis();
            long tick = nowTime - LOCAL_TIME;
            // Example: a sync at local time 1,000 read server time 5,000. A call at local time
            // 1,500 gives a tick of 500, which is under the 3,600,000 ms block, so "5500" is
            // returned with no request.
            if (tick < TIME_BLOCK) {
                return String.valueOf(SERVER_TIME + tick);
            }
        }

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(3000, TimeUnit.MILLISECONDS)
                    .writeTimeout(3000, TimeUnit.MILLISECONDS)
                    .readTimeout(3000, TimeUnit.MILLISECONDS)
                    .dns(new XDns(1500))
                    .retryOnConnectionFailure(false)
                    .build();

            Request request = new Request.Builder()
                    .get()
                    .url(getServerTimeUrl)
                    .build();
            Call call = client.newCall(request);
            Response response = call.execute();

            if (response.code() == 200) {
                String body = response.body().string();
                try {
                    // If the body is not a number, the local clock is cached as the server time.
                    // The raw body is still returned to this caller.
                    SERVER_TIME = Long.parseLong(body);
                    LOCAL_TIME = System.currentTimeMillis();
                } catch (Exception e) {
                    SERVER_TIME = System.currentTimeMillis();
                    LOCAL_TIME = System.currentTimeMillis();
                    e.printStackTrace();
                }

                return body;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Non-200 replies and network failures return "0" and leave the cache unchanged, so the
        // next call tries the request again.
        return "0";
    }

    /**
     * 构造基本参数
     */
    public String buildToken(String beforeBuild) {
        String result = "";
        try {
            String serverTime = TokenServer.getInstance().getServerTime();
            // The signature is the MD5 of the raw parameter string followed by the time string,
            // while the query carries the URL-encoded form. The same time value goes into both
            // sign and time, including "0" when the fetch failed.
            String md5 = MD5.getsign(beforeBuild, serverTime, "UTF-8");

            result = URLEncoder.encode(beforeBuild, "UTF-8");
            result += "&sign=" + md5;
            result += "&time=" + serverTime;
            result += "&platform=android";
            result += "&mac=" + RhythmUtil.getMacAddress(BaseApplication.applicationContext);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
