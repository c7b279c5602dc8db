/*
 * Wraps the private "rcp_data" preferences file, which also holds the first-launch flag.
 * getInstance builds a new wrapper on each call, and save writes asynchronously with apply.
 */
package com.norvario.rcp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 简单的 SharedPreferences 存取工具
 */
public class SPUtil {

    /**
     * 登录分类: rcp 或 360
     */
    public static final String CLASSIFY_FLAG = "classifyFlag";

    private SharedPreferences preferences;

    private SPUtil(Context context) {
        preferences = context.getSharedPreferences("rcp_data", Context.MODE_PRIVATE);
    }

    public static SPUtil getInstance(Context context) {
        return new SPUtil(context);
    }

    public void save(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
}
