package com.tencent.qcloud.tim.push;

/**
 * Stand-in for a TIM push message, as the push service delivers it.
 */
public class TIMPushMessage {
    public final String title;
    public final String desc;
    public final String ext;

    public TIMPushMessage(String title, String desc, String ext) {
        this.title = title;
        this.desc = desc;
        this.ext = ext;
    }
}
