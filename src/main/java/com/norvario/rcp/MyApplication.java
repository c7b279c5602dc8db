/*
 * Process-wide setup run once for each process the app starts in: push registration happens only
 * in the main process, while the push SDK's logger and the database helper are set up in every
 * process.
 */
package com.norvario.rcp;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.norvario.rcp.db.DBHelper;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        Log.d(MyApplication.class.getName(), "[Application] onCreate");
        super.onCreate();

        // 注册小米推送服务
        if (shouldInit()) {
            MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
        }

        LoggerInterface newLogger = new LoggerInterface() {

            @Override
            public void setTag(String tag) {
                // ignore
            }

            @Override
            public void log(String content, Throwable t) {
                Log.d(MyApplication.class.getName(), content, t);
            }

            @Override
            public void log(String content) {
                Log.d(MyApplication.class.getName(), content);
            }
        };
        // Routes the push SDK's messages to Logcat at debug level under this class's name; the tag
        // passed to setTag is ignored.
        Logger.setLogger(this, newLogger);

        // 初始化数据库
        DBHelper.init(this);
    }

    /**
     * Finds this process among the running app processes by pid and returns true only if its name
     * equals the package name, i.e. the main process; a process whose name adds a ":" suffix to
     * the package name gets false.
     */
    private boolean shouldInit() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        //关闭数据库链接
        DBHelper.close();
    }
}
