/*
 * Stand-in for the Xiaomi push SDK's MiPushMessage: a push message, carried in the broadcast to the app's
 * receiver under KEY_MESSAGE.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {

    public static final String KEY_MESSAGE = "key_message";

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
