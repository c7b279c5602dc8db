/*
 * Downloads a new APK on a worker thread, shows the percentage in notification 1, and opens the
 * system installer once the file is complete. Clients bind to get the service through UpdateBinder
 * and then call startDownload. Every notification update and the installer start are posted to the
 * main-thread handler, so they run in order. The service stops itself after success or after an
 * IOException.
 */
package com.norvario.rcp.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.norvario.rcp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URL;

/**
 * 下载新版本APK的服务: 进度显示在通知1中,下载完成后打开安装界面
 */
public class UpdateService extends Service {

    private final UpdateBinder binder = new UpdateBinder();
    /**
     * Main-looper handler: the worker thread never touches the notification builder or starts
     * activities itself.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public class UpdateBinder extends Binder {
        public UpdateService getService() {
            return UpdateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void startDownload(final String url, final String target) {
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.appicon);
        builder.setContentTitle(new File(target).getName());
        builder.setAutoCancel(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URLConnection connection = new URL(url).openConnection();
                    // getContentLength is -1 when the server sends no length; the percent then
                    // stays at 0.
                    long total = connection.getContentLength();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(target);
                    byte[] buffer = new byte[8192];
                    long downloaded = 0;
                    // shown holds the last posted percent, so the notification is rebuilt once per
                    // whole-percent change rather than once per 8 KB read.
                    int shown = -1;
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        downloaded += len;
                        // downloaded is a long, so downloaded * 100 cannot overflow: for a
                        // 30,000,000-byte APK that product reaches 3,000,000,000, past the int
                        // range. Halfway through, 15,000,000 * 100 / 30,000,000 gives 50.
                        int percent = total > 0 ? (int) (downloaded * 100 / total) : 0;
                        if (percent != shown) {
                            shown = percent;
                            showProgress(manager, builder, percent);
                        }
                    }
                    in.close();
                    out.close();
                    // This is posted behind all progress updates queued on the same handler, so
                    // the installer opens after the last percentage has shown.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent install = new Intent(Intent.ACTION_VIEW);
                            install.setDataAndType(Uri.fromFile(new File(target)), "application/vnd.android.package-archive");
                            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(install);
                            stopSelf();
                        }
                    });
                } catch (IOException e) {
                    Log.e(UpdateService.class.getName(), "download failed: " + url, e);
                    stopSelf();
                }
            }
        }).start();
    }

    private void showProgress(final NotificationManager manager, final NotificationCompat.Builder builder, final int percent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                builder.setContentText(percent + "%");
                builder.setProgress(100, percent, false);
                // The fixed id 1 makes each update replace the previous notification.
                manager.notify(1, builder.build());
            }
        });
    }
}
