/*
 * Stand-in for the Xiaomi push SDK's MiPushClient (the push service, not to be had here): it logs what the
 * app registers, and the alias that it sets for this device.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

    public static void registerPush(Context context, String appID, String appToken) {
        Logger.log("registerPush " + context.getPackageName() + " appID=" + appID);
    }

    public static void setAlias(Context context, String alias, String category) {
        Logger.log("setAlias " + alias);
    }
}
