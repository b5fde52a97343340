package com.tencent.qcloud.tim.push;

/**
 * Stand-in for TIM push's result callback (TIM push is not served by any registry).
 */
public interface TIMPushCallback {
    void onSuccess(Object data);

    void onError(int code, String desc, Object data);
}
