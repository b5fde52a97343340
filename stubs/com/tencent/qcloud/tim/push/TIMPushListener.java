package com.tencent.qcloud.tim.push;

/**
 * Stand-in for TIM push's listener: the push service calls these; each does nothing by default.
 */
public class TIMPushListener {
    public void onRecvPushMessage(TIMPushMessage message) { }

    public void onRevokePushMessage(String msgID) { }

    public void onNotificationClicked(String ext) { }
}
