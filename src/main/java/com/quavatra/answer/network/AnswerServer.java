/*
 * Handles all network access for questions and answers. sendAsk and sendAnswer run on ThreadPool:
 * they first upload local images with blocking saves, then store the record with an asynchronous
 * save and pass the result to the caller's SaveCallback. sendAnswer also bumps the question's
 * replyCount and updateTime. Reads build an AVQuery and let findPage apply paging and parse rows,
 * and deliver posts every list result to the UI thread. Counters change through increment
 * operations, and getVerCode is a separate plain HTTP call.
 */
package com.quavatra.answer.network;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.answer.model.AnswerModel;
import com.quavatra.answer.model.BaseModel;
import com.quavatra.answer.model.QuestionModel;
import com.quavatra.answer.tool.AnswerTool;
import com.quavatra.answer.tool.TokenServer;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.listener.IHttpCallback;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.base.util.XDns;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 问答数据：问题存于 QuestionModel 表，回答存于 AnswerModel 表（replyTo 指向问题）
 */
public class AnswerServer {

    /**
     * Cloud class names; createWithoutData also uses them to build pointers to existing rows.
     */
    public static final String QUESTION = "QuestionModel";
    public static final String ANSWER = "AnswerModel";

    // 短信验证码接口，参数经 TokenServer 签名
    private static final String VER_CODE_URL = TokenServer.serverUrl + "getVerCode.action?phone=";

    /**
     * Receives a page of parsed models on the UI thread, or null when the query failed. An empty
     * list means either no rows, or a mine query with no logged-in user.
     */
    public interface IQuestionListener {
        void onData(List<BaseModel> list);
    }

    /**
     * 把内容中本地图片 <img src="file://..."/> 上传，并换成上传后的地址。会阻塞，须在子线程调用
     */
    public static String uploadAnswerPics(String html) {
        if (html == null) {
            return null;
        }
        Matcher m = Pattern.compile("<img\\s+src=\"file://([^\"]+)\"", Pattern.CASE_INSENSITIVE).matcher(html);
        while (m.find()) {
            String path = m.group(1);
            try {
                // The file name is the path's hashCode in decimal, so the same path always gets
                // the same name.
                AVFile pic = AVFile.withAbsoluteLocalPath(path.hashCode() + "", path);
                // Blocking upload; this is why sendAsk and sendAnswer call this from ThreadPool.
                pic.save();
                // String.replace swaps every occurrence, so each reference to this file gets the
                // uploaded URL. The matcher keeps scanning the original text.
                html = html.replace("file://" + path, pic.getUrl());
            } catch (AVException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return html;
    }

    /**
     * 提问
     */
    public static void sendAsk(final QuestionModel question, final SaveCallback callback) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Content is rewritten on the caller's model before saving, so that object ends up
                // holding the uploaded URLs.
                question.content = uploadAnswerPics(question.content);
                final AVObject object = new AVObject(QUESTION);
                object.put("content", question.content);
                object.put("user", question.user);
                object.put("version", question.version);
                object.put("anonymous", question.anonymous);
                object.put("checked", question.checked);
                object.put("createTime", question.createTime);
                object.put("updateTime", question.updateTime);
                // Counters start at zero so later increments have a number to add to.
                object.put("viewerCount", 0);
                object.put("replyCount", 0);
                object.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            // The new id is copied back only on success; the callback gets the
                            // error either way.
                            question.objectId = object.getObjectId();
                        }
                        callback.done(e);
                    }
                });
            }
        });
    }

    /**
     * 回答一个问题，成功后问题的回复数加一
     */
    public static void sendAnswer(final AnswerModel answer, final SaveCallback callback) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                answer.content = uploadAnswerPics(answer.content);
                final AVObject object = new AVObject(ANSWER);
                object.put("content", answer.content);
                object.put("user", answer.user);
                // A pointer built from the id alone, so replyTo.objectId must be set;
                // WriteAnswerActivity copies it from the question it shows.
                object.put("replyTo", AVObject.createWithoutData(QUESTION, answer.replyTo.objectId));
                object.put("version", answer.version);
                object.put("createTime", answer.createTime);
                object.put("viewerCount", 0);
                object.put("replyCount", 0);
                object.put("likeCount", 0);
                object.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            answer.objectId = object.getObjectId();
                            // The question is only updated after the answer saved, and the result
                            // of that update is ignored, so callback.done reports the answer save
                            // alone.
                            AVObject question = AVObject.createWithoutData(QUESTION, answer.replyTo.objectId);
                            question.increment("replyCount");
                            question.put("updateTime", System.currentTimeMillis());
                            question.saveInBackground();
                        }
                        callback.done(e);
                    }
                });
            }
        });
    }

    /**
     * 按页取问题，最新的在前；mine 为 true 时只取当前用户的提问
     */
    public static void requestQuestionsByPage(int size, int page, boolean mine, final IQuestionListener listener) {
        AVQuery<AVObject> query = new AVQuery<AVObject>(QUESTION);
        // mine lists the user's own questions whatever their checked flag; the public list shows
        // only checked questions.
        if (mine) {
            AVUser user = AVUser.getCurrentUser();
            if (user == null) {
                // No user means no rows, so an empty list rather than null is delivered.
                deliver(listener, new ArrayList<BaseModel>());
                return;
            }
            query.whereEqualTo("user", user);
        } else {
            query.whereEqualTo("checked", true);
        }
        // include embeds the author row in the result, so parseQuestion's getAVUser has the user's
        // data.
        query.include("user");
        query.orderByDescending("createTime");
        findPage(query, size, page, false, listener);
    }

    /**
     * 按页取回答，最新的在前；questionId 为空时不限问题，mine 为 true 时只取当前用户的回答
     */
    public static void requestAnswersToQuestionByObjID(String questionId, int size, int page, boolean mine, final IQuestionListener listener) {
        AVQuery<AVObject> query = new AVQuery<AVObject>(ANSWER);
        if (questionId != null) {
            // Matching on a pointer built from the id selects the answers to that one question.
            query.whereEqualTo("replyTo", AVObject.createWithoutData(QUESTION, questionId));
        }
        if (mine) {
            AVUser user = AVUser.getCurrentUser();
            if (user == null) {
                deliver(listener, new ArrayList<BaseModel>());
                return;
            }
            query.whereEqualTo("user", user);
        }
        query.include("user");
        if (questionId == null) {
            // 不限问题时带上所答问题，供列表与详情显示
            query.include("replyTo");
            // Also embeds the asker inside each embedded question.
            query.include("replyTo.user");
        }
        // Answers sort by the server's createdAt, while questions sort by the stored createTime
        // column.
        query.orderByDescending("createdAt");
        findPage(query, size, page, true, listener);
    }

    /**
     * 取第 page 页（每页 size 条），解析成问题或回答后交给 listener；出错时交 null
     */
    private static void findPage(AVQuery<AVObject> query, int size, int page, final boolean answers, final IQuestionListener listener) {
        // page counts from 0: size 20 with page 2 skips 40 rows and returns rows 41 to 60.
        query.skip(size * page);
        query.limit(size);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                List<BaseModel> list = null;
                if (e == null && avObjects != null) {
                    list = new ArrayList<BaseModel>();
                    for (AVObject object : avObjects) {
                        // The answers flag picks the parser, so one paging path serves both
                        // tables.
                        list.add(answers ? parseAnswer(object) : parseQuestion(object));
                    }
                }
                // list stays null on error, so listeners can tell a failure apart from an empty
                // page.
                deliver(listener, list);
            }
        });
    }

    /**
     * The increment is sent as an operation rather than a new value, so no fetch is needed first.
     */
    public static void addQuestionViewerCount(String objectId) {
        increment(QUESTION, objectId, "viewerCount");
    }

    public static void addAnswerViewerCount(String objectId) {
        increment(ANSWER, objectId, "viewerCount");
    }

    /**
     * 赞一个回答，并记下已赞过（AnswerDetailActivity 读 answer_like_objectId）
     */
    public static void addAnswerLikeCount(String objectId) {
        // Records the like time under answer_like_ plus the id before sending the increment; the
        // increment's own result is not checked.
        AnswerTool.saveValue("answer_like_" + objectId, String.valueOf(System.currentTimeMillis()));
        increment(ANSWER, objectId, "likeCount");
    }

    private static void increment(String className, String objectId, String key) {
        AVObject object = AVObject.createWithoutData(className, objectId);
        object.increment(key);
        // setFetchWhenSave makes the save bring the saved fields back from the server.
        object.setFetchWhenSave(true);
        object.saveInBackground();
    }

    /**
     * 向手机号发送短信验证码。回调（主线程）收到服务器的 JSON，其中 rCode 为发出的验证码；
     * 失败时收到 "-1"
     */
    public static void getVerCode(final String phone, final IHttpCallback callback) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Default answer: a non-200 status, an exception or a timeout all leave -1.
                String result = "-1";
                try {
                    // The phone number goes through TokenServer.buildToken and the result is
                    // appended to the URL.
                    String url = VER_CODE_URL + TokenServer.getInstance().buildToken(phone);
                    // Each phase gets at most 3000 ms and a failed connection is not retried, so a
                    // bad attempt ends quickly. DNS lookup goes through XDns.
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(3000, TimeUnit.MILLISECONDS)
                            .writeTimeout(3000, TimeUnit.MILLISECONDS)
                            .readTimeout(3000, TimeUnit.MILLISECONDS)
                            .dns(new XDns(1500))
                            .retryOnConnectionFailure(false)
                            .build();
                    Request request = new Request.Builder()
                            .get()
                            .url(url)
                            .build();
                    // Synchronous call, which is why it runs on ThreadPool.
                    Response response = client.newCall(request).execute();
                    if (response.code() == 200) {
                        result = response.body().string();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String ret = result;
                // Posted to the UI thread so the callback can touch views directly.
                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(ret);
                    }
                });
            }
        });
    }

    /**
     * Every list result passes through here, so IQuestionListener.onData always runs on the UI
     * thread.
     */
    private static void deliver(final IQuestionListener listener, final List<BaseModel> list) {
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onData(list);
            }
        });
    }

    /**
     * Reads each column by the same name that sendAsk writes, so renaming a field means changing
     * both places.
     */
    private static QuestionModel parseQuestion(AVObject object) {
        QuestionModel model = new QuestionModel();
        model.objectId = object.getObjectId();
        model.content = object.getString("content");
        model.user = object.getAVUser("user");
        model.viewerCount = object.getInt("viewerCount");
        model.replyCount = object.getInt("replyCount");
        model.version = object.getInt("version");
        model.anonymous = object.getBoolean("anonymous");
        model.checked = object.getBoolean("checked");
        model.createTime = object.getLong("createTime");
        model.updateTime = object.getLong("updateTime");
        return model;
    }

    private static AnswerModel parseAnswer(AVObject object) {
        AnswerModel model = new AnswerModel();
        model.objectId = object.getObjectId();
        model.content = object.getString("content");
        model.user = object.getAVUser("user");
        model.viewerCount = object.getInt("viewerCount");
        model.replyCount = object.getInt("replyCount");
        model.likeCount = object.getInt("likeCount");
        model.version = object.getInt("version");
        model.createTime = object.getLong("createTime");
        AVObject question = object.getAVObject("replyTo");
        // Null when the row has no replyTo; the answer list then shows no question line.
        if (question != null) {
            model.replyTo = parseQuestion(question);
        }
        return model;
    }
}
