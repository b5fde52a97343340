package com.tencent.qcloud.tim.push;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for TIM push's manager and the push service behind it (TIM push is not served by any
 * registry). It keeps the state a device would: registered or not, the registration ID, the
 * foreground switch, the listeners and the ext of the last clicked notification, and answers from
 * it. deliverMessage and clickNotification play the push service's side.
 */
public class TIMPushManager {
    private static final int ERROR = -1;

    private static final TIMPushManager instance = new TIMPushManager();

    private final List<TIMPushListener> listeners = new CopyOnWriteArrayList<>();
    private boolean registered;
    private String registrationID;
    private boolean foregroundNotificationsDisabled;
    private String clickedNotificationExt;

    public static TIMPushManager getInstance() {
        return instance;
    }

    public void disablePostNotificationInForeground(boolean disable) {
        foregroundNotificationsDisabled = disable;
    }

    public void addPushListener(TIMPushListener listener) {
        listeners.add(listener);
    }

    /**
     * sdkAppId and appKey are ignored in this stub, which only sets a flag and answers at once;
     * the real TIM push uses them to register the app with its push service.
     */
    public void registerPush(Context context, int sdkAppId, String appKey, TIMPushCallback callback) {
        if (context == null) {
            callback.onError(ERROR, "context is null", null);
            return;
        }
        registered = true;
        callback.onSuccess(registrationID);
    }

    public void unRegisterPush(TIMPushCallback callback) {
        if (!registered) {
            callback.onError(ERROR, "push is not registered", null);
            return;
        }
        registered = false;
        callback.onSuccess(null);
    }

    public void setRegistrationID(String registrationID, TIMPushCallback callback) {
        if (registrationID == null || registrationID.isEmpty()) {
            callback.onError(ERROR, "registration ID is empty", null);
            return;
        }
        this.registrationID = registrationID;
        callback.onSuccess(null);
    }

    public void getRegistrationID(TIMPushCallback callback) {
        if (registrationID == null) {
            callback.onError(ERROR, "no registration ID is set", null);
            return;
        }
        callback.onSuccess(registrationID);
    }

    public void callExperimentalAPI(String api, Object param, TIMPushCallback callback) {
        if ("getNotificationExtInfo".equals(api)) {
            callback.onSuccess(clickedNotificationExt);
        } else {
            callback.onError(ERROR, "unknown api: " + api, null);
        }
    }

    /** The push service's side: a message arrives. */
    public void deliverMessage(TIMPushMessage message) {
        for (TIMPushListener listener : listeners) {
            listener.onRecvPushMessage(message);
        }
    }

    /** The push service's side: the user clicks a notification carrying ext. */
    public void clickNotification(String ext) {
        clickedNotificationExt = ext;
        for (TIMPushListener listener : listeners) {
            listener.onNotificationClicked(ext);
        }
    }
}
