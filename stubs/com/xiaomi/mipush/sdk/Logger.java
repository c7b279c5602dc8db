/*
 * Stand-in for the Xiaomi push SDK's Logger: the push client logs through the app's LoggerInterface once
 * one is set, and to Android's log before that.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {

    private static LoggerInterface logger;

    public static void setLogger(Context context, LoggerInterface newLogger) {
        logger = newLogger;
        logger.setTag("MiPush");
    }

    static void log(String content) {
        if (logger != null) {
            logger.log(content);
        } else {
            Log.d("MiPush", content);
        }
    }
}
