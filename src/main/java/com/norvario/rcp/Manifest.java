/*
 * Provides the app's custom push-receive permission name as a string constant, nested in a
 * permission class like generated manifest classes.
 */
package com.norvario.rcp;

/**
 * 自动生成的Manifest头文件，用于编译
 */
public final class Manifest {

    public static final class permission {
        
       /**
        * 自定义接收小米推送信息的广播接收器的权利，这样说只有我自己声明的广播接收器才能接收到小米的推送消息
        */
        public static final String MIPUSH_RECEIVE = "com.norvario.rcp.permission.MIPUSH_RECEIVE";
    }
}
