/*
 * Fetches health articles from a content service by category page, keyword, typed input word or
 * article id. Each public OnMainThread method runs its private fetch on ThreadPool and posts the
 * result to the callback on the UI thread; no fetch returns null or an empty string, so the
 * isEmpty check passes for every result and the callback must be non-null. Each fetch returns JSON
 * text or a status string: "-2" with no network, "-1" for a non-200 reply, any exception or an
 * unusable body. Every request carries iszip=1, and the body is gunzipped with GZipUtils and
 * decoded with the platform default charset before parsing.
 */
package com.quavatra.anquanqi.net;

import android.text.TextUtils;

import com.quavatra.anquanqi.RhythmApp;
import com.quavatra.anquanqi.listener.IHttpCallback;
import com.quavatra.base.util.GZipUtils;
import com.quavatra.base.util.NetManager;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.base.util.XDns;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HealthyServer {

    /**
     * Ends with ? and getHealthy appends &pageNum=, so page 2 of category 13 requests
     * ...action?&pageNum=2&loreclass=13&iszip=1; the key and word URLs append pageNum= directly.
     */
    private static String HEALTHY_URL = "http://ym.content.example/getHealthListByLoreclass.action?";
    private static String HEALTHY_KEY_URL = "http://ym.content.example/getHealthListByKeyword.action?";
    private static String HEALTHY_WORD_URL = "http://ym.content.example/getHealthListByInputword.action?";
    /**
     * The id is appended directly: id 57 gives ...getHealthDetail.action?id=57&iszip=1.
     */
    private static String HEALTHY_DETAIL_URL = "http://ym.content.example/getHealthDetail.action?id=";


    /**
     * Requests one page of a category; the callback receives the array text or a status string.
     */
    public static void getHealthyOnMainThread(final IHttpCallback callback, final int page, final int category){
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final String result = getHealthy(page, category);
                if (!TextUtils.isEmpty(result)){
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

    /**
     * Parses the body as a JSONArray, substitutes a promoted first item on page 1 of category 13,
     * and when the array is non-empty saves its text under last_healthy_ plus the category before
     * returning it; an empty array returns "-1".
     */
    private static String getHealthy(int page, int category){

        if (!NetManager.isNetworkAvailable(RhythmApp.applicationContext)){
            return "-2";
        }
        try{
            String url = HEALTHY_URL + "&pageNum=" + page + "&loreclass=" + category + "&iszip=1";

            // A new client per call: 3-second connect, write and read timeouts, the XDns(1500)
            // resolver and no automatic retry, so one failed attempt ends the fetch.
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
                byte[] gzip = GZipUtils.uncompress(response.body().bytes());
                String json = new String(gzip);
                // A body that is a JSON object rather than an array throws here and yields "-1".
                JSONArray object = new JSONArray(json);
                // 第一页的该分类首条替换为自有推广内容
                if (page == 1 && category == 13){
                    // self_splash is a |-separated string whose parts at index 4, 5 and 6 become
                    // title, curl and img, the last two behind a fixed base path; for
                    // a|b|c|d|T|p.html|i.jpg the title is T and curl ends /doukou/p.html. If
                    // splitting yields fewer than seven parts, the indexing throws and the whole
                    // page returns "-1".
                    String value = RhythmUtil.getValue("self_splash");
                    if (!TextUtils.isEmpty(value)) {
                        JSONObject spl = new JSONObject();
                        spl.put("title", value.split("\\|")[4]);
                        spl.put("img", "http://book.content.example/doukou/"+value.split("\\|")[6]);
                        spl.put("curl", "http://book.content.example/doukou/"+value.split("\\|")[5]);
                        // put(0, ...) overwrites the first article; on an empty array it adds one,
                        // so the page then has length 1 and is cached and returned instead of
                        // "-1".
                        object.put(0,spl);
                    }
                }
                if (object.length() > 0) {
                    // The cached text includes the substituted item; category 13 is stored under
                    // last_healthy_13.
                    RhythmUtil.saveValue("last_healthy_"+category,object.toString());
                    return object.toString();
                }else {
                    return "-1";
                }
            }else{
                return "-1";
            }
        }catch (Exception e){
            e.printStackTrace();
            return "-1";
        }
    }

    public static void getHealthyByKeyOnMainThread(final IHttpCallback callback, final int page, final String key){
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final String result = getHealthyByKey(page, key);
                if (!TextUtils.isEmpty(result)){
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

    /**
     * Unlike getHealthy, an empty result array is returned as "[]" rather than "-1", no item is
     * substituted and nothing is cached.
     */
    private static String getHealthyByKey(int page, String key){

        if (!NetManager.isNetworkAvailable(RhythmApp.applicationContext)){
            return "-2";
        }
        try{
            // String.valueOf turns a null key into the text null before encoding; URLEncoder uses
            // UTF-8 and turns spaces into +, so "back pain" is sent as keyword=back+pain.
            String url = HEALTHY_KEY_URL + "pageNum=" + page + "&keyword=" + URLEncoder.encode(String.valueOf(key), "UTF-8") + "&iszip=1";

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
                byte[] gzip = GZipUtils.uncompress(response.body().bytes());
                String json = new String(gzip);
                JSONArray object = new JSONArray(json);
                return object.toString();
            }else{
                return "-1";
            }
        }catch (Exception e){
            e.printStackTrace();
            return "-1";
        }
    }

    /**
     * Searches by typed input word with the same thread and callback flow as the keyword search.
     */
    public static void getHealthyByWordOnMainThread(final IHttpCallback callback, final int page, final String word){
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final String result = getHealthyByWord(page, word);
                if (!TextUtils.isEmpty(result)){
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

    /**
     * Behaves like getHealthyByKey, including "[]" for an empty array and the text null for a null
     * word; only the parameter name inputword differs.
     */
    private static String getHealthyByWord(int page, String word){

        if (!NetManager.isNetworkAvailable(RhythmApp.applicationContext)){
            return "-2";
        }
        try{
            String url = HEALTHY_WORD_URL + "pageNum=" + page + "&inputword=" + URLEncoder.encode(String.valueOf(word), "UTF-8") + "&iszip=1";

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
                byte[] gzip = GZipUtils.uncompress(response.body().bytes());
                String json = new String(gzip);
                JSONArray object = new JSONArray(json);
                return object.toString();
            }else{
                return "-1";
            }
        }catch (Exception e){
            e.printStackTrace();
            return "-1";
        }
    }

    /**
     * Loads one article by id; the callback gets the article object's JSON text or a status
     * string.
     */
    public static void getHealthyDetailOnMainThread(final IHttpCallback callback, final int id){
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final String result = getHealthyDetail(id);
                if (!TextUtils.isEmpty(result)){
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

    /**
     * Parses the body as a single JSON object and returns its text only if it carries a non-empty
     * message field.
     */
    private static String getHealthyDetail(int id){

        if (!NetManager.isNetworkAvailable(RhythmApp.applicationContext)){
            return "-2";
        }
        try{
            String url = HEALTHY_DETAIL_URL + id + "&iszip=1";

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
                byte[] gzip = GZipUtils.uncompress(response.body().bytes());
                String json = new String(gzip);
                JSONObject object = new JSONObject(json);
                // has() guards getString, which would throw on a missing key; an absent or empty
                // message both give "-1".
                if (object.has("message") && !TextUtils.isEmpty(object.getString("message"))) {
                    return object.toString();
                }else{
                    return "-1";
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
