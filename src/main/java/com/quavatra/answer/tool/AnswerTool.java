/*
 * Keeps small string records for the Q&A feature in a private preferences file named "answer",
 * such as which answers were liked. Each call fetches the preferences through the global
 * application context, so that context must be set before either method is used.
 */
package com.quavatra.answer.tool;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavatra.base.BaseApplication;

/**
 * 问答的本地记录（如已赞过的回答 answer_like_objectId）
 */
public class AnswerTool {

    private static final String PREF_NAME = "answer";

    private static SharedPreferences getPref() {
        return BaseApplication.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void saveValue(String key, String value) {
        // commit writes synchronously on the calling thread, and its boolean success result is
        // discarded.
        getPref().edit().putString(key, value).commit();
    }

    public static String getValue(String key) {
        // A key that was never saved reads back as an empty string rather than null.
        return getPref().getString(key, "");
    }
}
