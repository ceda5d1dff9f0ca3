/*
 * Fetches article lists for a type and page on ThreadPool and hands the result to an IHttpCallback
 * on the UI thread through RhythmApp.runOnUiThread. baguaOnMainThread runs bagua, which returns
 * the API's response body as text or a status string: "-2" with no network, "-1" for a non-200
 * reply or any exception, "1" when the API's result code is not "0". baguaXmlOnMainThread delivers
 * a List of BaguaEntity instead. The private fetch helpers are static synchronized, so they share
 * the class lock and only one runs at a time.
 */
package com.quavatra.anquanqi.net;

import com.quavatra.anquanqi.RhythmApp;
import com.quavatra.anquanqi.listener.IHttpCallback;
import com.quavatra.anquanqi.model.BaguaEntity;
import com.quavatra.base.util.NetManager;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.base.util.XDns;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class BaguaServer {

    /**
     * The query string ends with typeId=, so bagua appends the type and then &page=; type 3, page
     * 2 ends the URL with typeId=3&page=2.
     */
    private static String bagua = "http://route.showapi.com/582-2?showapi_sign=YOUR_SHOWAPI_SIGN&showapi_appid=YOUR_SHOWAPI_APPID&typeId=";
    /**
     * baguaXml appends type, a slash, page and .html; type 5, page 1 gives a path ending
     * wap_5/1.html.
     */
    private static String bagua_xml = "http://weixin.sogou.com/wapindex/wap/0612/wap_";

    /**
     * A null callback still triggers the request, but its result is dropped.
     */
    public static void baguaOnMainThread(final IHttpCallback callback, final int type, final int page){
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final String result = bagua(type, page);
                if (callback != null){
                    RhythmApp.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result);
                        }
                    });
                }
            }
        });
    }

    private static synchronized String bagua(int type, int page){
        if (!NetManager.isNetworkAvailable(RhythmApp.applicationContext)){
            // 网络不可用
            return "-2";
        }
        try{
            String url = bagua + type + "&page=" + page;

            // A new client is built per call with 3-second connect, write and read timeouts, the
            // XDns(1500) resolver and no automatic retry, so a failed connection yields "-1" at
            // once.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(3000, TimeUnit.MILLISECONDS)
                    .writeTimeout(3000, TimeUnit.MILLISECONDS)
                    .readTimeout(3000, TimeUnit.MILLISECONDS)
                    .dns(new XDns(1500))
                    .retryOnConnectionFailure(false)   // 禁止自动重连
                    .build();
            Request request = new Request.Builder()
                    .get()
                    .url(url)
                    .build();
            Response response = client.newCall(request).execute();
            // Only exactly 200 counts as success; any other status, other 2xx codes included,
            // returns "-1".
            if (response.code() == 200){
                String json = response.body().string();
                JSONObject object = new JSONObject(json);
                // getString coerces a numeric code to text, so 0 and "0" both match; a missing key
                // throws and ends as "-1".
                if ("0".equals(object.getString("showapi_res_code"))) {
                    // If the body is a JSON object, getString returns its JSON text, which is what
                    // the callback receives.
                    return object.getString("showapi_res_body");
                }else{
                    return "1";
                }
            }else{
                return "-1";
            }
        }catch (Exception e){
            e.printStackTrace();
            return "-1";
        }
    }

    /**
     * Fetches through WeixinServer.requestWeixin, so its result is that method's list (null on failure).
     */
    public static void baguaXmlOnMainThread(final IHttpCallback callback, final int type, final int page){
        // Unlike baguaOnMainThread, the callback's Object is a List rather than a status string
        // and must be cast accordingly.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final List<BaguaEntity> result = WeixinServer.requestWeixin(type, page);
                if (callback != null){
                    RhythmApp.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result);
                        }
                    });
                }
            }
        });
    }

    private static synchronized String baguaXml(int type, int page){
        if (!NetManager.isNetworkAvailable(RhythmApp.applicationContext)){
            // 网络不可用
            return "-2";
        }
        try{
            String url = bagua_xml + type + "/" + page + ".html";

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(3000, TimeUnit.MILLISECONDS)
                    .writeTimeout(3000, TimeUnit.MILLISECONDS)
                    .readTimeout(3000, TimeUnit.MILLISECONDS)
                    .dns(new XDns(1500))
                    .retryOnConnectionFailure(false)   // 禁止自动重连
                    .build();
            Request request = new Request.Builder()
                    .get()
                    .url(url)
                    .build();
            Response response = client.newCall(request).execute();
            if (response.code() == 200){
                String json = response.body().string();
                JSONObject object = new JSONObject(json);
                if ("0".equals(object.getString("showapi_res_code"))) {
                    return object.getString("showapi_res_body");
                }else{
                    return "1";
                }
            }else{
                return "-1";
            }
        }catch (Exception e){
            e.printStackTrace();
            return "-1";
        }
    }
}
