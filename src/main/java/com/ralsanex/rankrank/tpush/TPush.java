/*
 * Bridges Tencent TIM Push to uni-app JavaScript. Each exposed method works on the TIMPushManager
 * singleton and answers its optional callback with a JSON object whose code is "succ" or "error",
 * adding the SDK's description as message on most failures. The static init is not exposed to
 * JavaScript; it turns off foreground notification posting and installs a listener that only logs.
 * sdkAppId and appKey feed both registration calls. setRegistrationID chains reading the current
 * ID, unregistering, setting the new ID and registering again.
 */
package com.ralsanex.rankrank.tpush;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.qcloud.tim.push.TIMPushCallback;
import com.tencent.qcloud.tim.push.TIMPushListener;
import com.tencent.qcloud.tim.push.TIMPushManager;
import com.tencent.qcloud.tim.push.TIMPushMessage;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;

public class TPush extends UniModule {

    /**
     * Log tag for most lines in this class, set to the fully qualified class name; two methods log
     * under their own tags instead.
     */
    static String TAG = TPush.class.getName();

    /**
     * Credentials passed to registerPush here and in setRegistrationIDForce, so both registrations
     * use the same pair.
     */
    static int sdkAppId = 0;
    static String appKey = "YOUR_TIM_PUSH_APP_KEY";

    /**
     * Must be called from native code since it has no UniJSMethod annotation. It sets the same
     * switch that disablePostNotificationInForeground lets JavaScript change afterwards.
     */
    public static void init() {
        TIMPushManager pushManager = TIMPushManager.getInstance();
        pushManager.disablePostNotificationInForeground(true);
        // Nothing here reaches JavaScript: received and clicked messages are only logged, and
        // revocations fall through to the default handler without a log.
        pushManager.addPushListener(new TIMPushListener() {
            @Override
            public void onRecvPushMessage(TIMPushMessage msg) {
                super.onRecvPushMessage(msg);
                Log.d(TAG, "收到PUSHMSG:" + JSON.toJSONString(msg));
            }

            @Override
            public void onRevokePushMessage(String msgId) {
                super.onRevokePushMessage(msgId);
            }

            @Override
            public void onNotificationClicked(String ext) {
                super.onNotificationClicked(ext);
                Log.d(TAG, "CLICK PUSHMSG:" + ext);
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void registerPush(UniJSCallback callback) {
        TIMPushManager pushManager = TIMPushManager.getInstance();
        // The outcome comes back later through the SDK callback; the JS side then gets {code:
        // "succ"} or {code: "error", message: desc}, and the numeric error code is not passed on.
        pushManager.registerPush(mWXSDKInstance.getContext(), sdkAppId, appKey, new TIMPushCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.d(TAG, "push register succ");
                // The callback is optional; registration proceeds and is logged even when it is
                // null.
                if(callback != null) {
                    JSONObject ret = new JSONObject();
                    ret.put("code", "succ");
                    callback.invoke(ret);
                }
            }

            @Override
            public void onError(int code, String desc, Object data) {
                Log.d(TAG, "push register err");
                if(callback != null) {
                    JSONObject ret = new JSONObject();
                    ret.put("code", "error");
                    ret.put("message", desc);
                    callback.invoke(ret);
                }
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void unRegisterPush(UniJSCallback callback) {
        TIMPushManager pushManager = TIMPushManager.getInstance();
        // Mirrors registerPush, with the same reply shapes and the same optional callback.
        pushManager.unRegisterPush(new TIMPushCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.d(TAG, "unRegisterPush succ");
                if(callback != null) {
                    JSONObject ret = new JSONObject();
                    ret.put("code", "succ");
                    callback.invoke(ret);
                }
            }

            @Override
            public void onError(int code, String desc, Object data) {
                Log.d(TAG, "unRegisterPush err");
                if(callback != null) {
                    JSONObject ret = new JSONObject();
                    ret.put("code", "error");
                    ret.put("message", desc);
                    callback.invoke(ret);
                }
            }
        });
    }

    /**
     * Applies the setting directly and reports "succ" at once; there is no SDK callback, so
     * success only means the call was made.
     */
    @UniJSMethod(uiThread = false)
    public void disablePostNotificationInForeground(boolean disable, UniJSCallback callback) {
        TIMPushManager pushManager = TIMPushManager.getInstance();
        pushManager.disablePostNotificationInForeground(disable);
        Log.d(TAG, "disablePostNotificationInForeground succ");
        if(callback != null) {
            JSONObject ret = new JSONObject();
            ret.put("code", "succ");
            callback.invoke(ret);
        }
    }

    @UniJSMethod(uiThread = false)
    public void getNotificationExtInfo(UniJSCallback callback) {
        TIMPushManager pushManager = TIMPushManager.getInstance();
        // Calls the SDK's experimental API by name with no parameter; whatever object it returns
        // is logged as JSON and passed to JavaScript unchanged under data.
        pushManager.callExperimentalAPI("getNotificationExtInfo", null, new TIMPushCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.d(TAG, "getNotificationExtInfo succ:" + JSON.toJSONString(data));
                if(callback != null) {
                    JSONObject ret = new JSONObject();
                    ret.put("code", "succ");
                    ret.put("data", data);
                    callback.invoke(ret);
                }
            }

            @Override
            public void onError(int code, String desc, Object data) {
                Log.d(TAG, "getNotificationExtInfo err");
                if(callback != null) {
                    JSONObject ret = new JSONObject();
                    ret.put("code", "error");
                    ret.put("message", desc);
                    callback.invoke(ret);
                }
            }
        });
    }

    /**
     * Reports in data whether the push channel has high importance: 1 for IMPORTANCE_HIGH or
     * above, 2 for lower, 0 when nothing could be checked (below Android 8.0, or target missing
     * and not exactly one channel).
     */
    @UniJSMethod(uiThread = false)
    public void getLockScreenNotificationPermission(UniJSCallback callback) {
        // The channel to inspect is picked by Build.MANUFACTURER, matched ignoring case; Honor,
        // vivo and any other maker keep an empty ID.
        String targetChannelId = "";
        if(Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            targetChannelId = "mipush|com.ralsanex.rankrank|130901";
        } else if(Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
            targetChannelId = "im";
        } else if(Build.MANUFACTURER.equalsIgnoreCase("oppo")) {
            targetChannelId = "push_oplus_category_service";
        } else if(Build.MANUFACTURER.equalsIgnoreCase("honor")) {
            targetChannelId = "";
        } else if(Build.MANUFACTURER.equalsIgnoreCase("vivo")) {
            targetChannelId = "";
        }
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 检查SDK版本是否大于等于Android 8.0
            NotificationManager notificationManager = (NotificationManager) mUniSDKInstance.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            boolean targetChannelNotFound = true;
            // The loop does not stop at a match, so every channel is logged with its importance
            // and lock-screen visibility.
            for (NotificationChannel channel : channels) {
                Log.d("ChannelInfo", "Channel ID: " + channel.getId() + ", Channel Name: " + channel.getName() +
                        ", Channel getImportance: " + channel.getImportance() + ", Channel getLockscreenVisibility: " + channel.getLockscreenVisibility()
                );
                if (channel.getId().equals(targetChannelId)) {
                    if (channel.getImportance() >= NotificationManager.IMPORTANCE_HIGH) {
                        result = 1;
                    } else {
                        result = 2;
                    }
                    targetChannelNotFound = false;
                }
            }
            // Fallback when no channel has the target ID: with exactly one channel its importance
            // decides, with zero or several the result stays 0. Example: one channel at
            // IMPORTANCE_DEFAULT (3, below HIGH at 4) gives 2.
            if (targetChannelNotFound) {
                if(channels.size() == 1) {
                    if (channels.get(0).getImportance() >= NotificationManager.IMPORTANCE_HIGH) {
                        result = 1;
                    } else {
                        result = 2;
                    }
                }
            }
        }
        // code is "succ" on every path, including older Android; the answer lives only in data.
        if(callback != null) {
            JSONObject ret = new JSONObject();
            ret.put("code", "succ");
            ret.put("data", result);
            callback.invoke(ret);
        }
    }

    /**
     * Sets the ID and then registers again so the new ID is used. The callback reports a failed set,
     * or the outcome of that second registration.
     */
    public void setRegistrationIDForce(String userId, UniJSCallback callback) {
        TIMPushManager pushManager = TIMPushManager.getInstance();
        // It has no UniJSMethod annotation, so JavaScript reaches it only through
        // setRegistrationID. Registration is nested in the success branch, so a failed set never
        // registers.
        pushManager.setRegistrationID(userId, new TIMPushCallback() {
            @Override
            public void onSuccess(Object data) {
                pushManager.registerPush(mWXSDKInstance.getContext(), sdkAppId, appKey, new TIMPushCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        Log.d(TAG, "setRegistrationID succ");
                        if(callback != null) {
                            JSONObject ret = new JSONObject();
                            ret.put("code", "succ");
                            callback.invoke(ret);
                        }
                    }

                    // A failed re-registration reports code "error" without a message, unlike the
                    // failed set below; both log the same text with code and description.
                    @Override
                    public void onError(int code, String desc, Object data) {
                        Log.d(TAG, "setRegistrationID err," + code + "," + desc);
                        if(callback != null) {
                            JSONObject ret = new JSONObject();
                            ret.put("code", "error");
                            callback.invoke(ret);
                        }
                    }
                });
            }

            @Override
            public void onError(int code, String desc, Object data) {
                Log.d(TAG, "setRegistrationID err," + code + "," + desc);
                if(callback != null) {
                    JSONObject ret = new JSONObject();
                    ret.put("code", "error");
                    ret.put("message", desc);
                    callback.invoke(ret);
                }
            }
        });
    }

    /**
     * Chain: getRegistrationID, then unRegisterPush on success, then setRegistrationIDForce
     * whether unregistering succeeds or fails; if reading the ID fails, unregistering is skipped.
     * The JS callback is answered only inside setRegistrationIDForce.
     */
    @UniJSMethod(uiThread = false)
    public void setRegistrationID(String userId, UniJSCallback callback) {
        // Declared before getIdCallback because that anonymous class refers to it; both branches
        // continue identically so an unregister failure never blocks setting the new ID.
        TIMPushCallback unregisterCallback = new TIMPushCallback() {
            @Override
            public void onSuccess(Object data) {
                setRegistrationIDForce(userId, callback);
            }

            @Override
            public void onError(int code, String desc, Object data) {
                setRegistrationIDForce(userId, callback);
            }
        };
        TIMPushCallback getIdCallback = new TIMPushCallback() {
            @Override
            public void onSuccess(Object data) {
                // The current ID is only logged, never compared with userId, so unregistering
                // happens even when the two already match.
                Log.d("tpush setRegistrationID", "setRegistrationID succ, unregister first,"+JSON.toJSONString(data));
                TIMPushManager pushManager = TIMPushManager.getInstance();
                pushManager.unRegisterPush(unregisterCallback);
            }

            @Override
            public void onError(int code, String desc, Object data) {
                setRegistrationIDForce(userId, callback);
            }
        };
        TIMPushManager pushManager = TIMPushManager.getInstance();
        pushManager.getRegistrationID(getIdCallback);
    }

}
