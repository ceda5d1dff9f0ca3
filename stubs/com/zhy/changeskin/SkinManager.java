// Stand-in for com.zhy.changeskin.SkinManager (hongyang's ChangeSkin library, not served): the
// skin settings of the app. init reads the saved skin (plugin path, package, suffix) from the
// preferences "skin_plugin_pref"; with none saved the app keeps its built-in resources.
package com.zhy.changeskin;

import android.content.Context;
import android.content.SharedPreferences;

public class SkinManager {
    private static final String PREF_NAME = "skin_plugin_pref";
    private static final String KEY_PLUGIN_PATH = "key_plugin_path";
    private static final String KEY_PLUGIN_PKG = "key_plugin_pkg";
    private static final String KEY_PLUGIN_SUFFIX = "key_plugin_suffix";

    private static SkinManager instance;

    private Context mContext;
    private String mPluginPath;
    private String mPluginPkg;
    private String mSuffix = "";

    private SkinManager() {
    }

    public static synchronized SkinManager getInstance() {
        if (instance == null) {
            instance = new SkinManager();
        }
        return instance;
    }

    /**
     * This stub's init only reads the saved plugin path, package and suffix, whereas ChangeSkin's
     * init goes on to load that plugin's resources when the saved path exists.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        mPluginPath = sp.getString(KEY_PLUGIN_PATH, "");
        mPluginPkg = sp.getString(KEY_PLUGIN_PKG, "");
        mSuffix = sp.getString(KEY_PLUGIN_SUFFIX, "");
    }
}
