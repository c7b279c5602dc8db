/*
 * Receives MiPush SDK callbacks; when the user taps a push notification, it opens the web home
 * page and passes the message content to it in the intent's extras.
 */
package com.norvario.rcp;

import android.content.Context;
import android.content.Intent;

import com.norvario.rcp.utils.BundleBuilder;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

/**
 * 小米推送消息的接收器; 推送服务的广播只发给拥有 Manifest.permission.MIPUSH_RECEIVE 权限的应用
 */
public class MessageReceiver extends PushMessageReceiver {

    /**
     * 点击通知栏消息: 打开首页,页面加载完成后展示消息详情
     */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Intent intent = new Intent(context, BaseWebActivity.class);
        intent.putExtras(BundleBuilder.pushExtra(message.getContent(), context));
        // The receiver's context is not an activity, so starting an activity from it needs a new
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
