/*
 * Stand-in for the Xiaomi push SDK's PushMessageReceiver: the push service's broadcast of a clicked
 * notification reaches the app's receiver as onNotificationMessageClicked.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        MiPushMessage message = (MiPushMessage) intent.getSerializableExtra(MiPushMessage.KEY_MESSAGE);
        if (message != null) {
            onNotificationMessageClicked(context, message);
        }
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }
}
