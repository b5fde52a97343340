/*
 * Bridges the Tencent TgApi login and auth flows to uni-app JavaScript. The SDK is set up once
 * through either staticInit or checkApiInit, which share the isInited flag and the single static
 * handler. login and auth store the JS callback and request type in static fields and send the
 * request; the handler later answers and drops that callback. A response arriving with no pending
 * callback has its code saved for getLastAuthCode to hand over. openXyPage sends a page request
 * and reports success at once.
 */
package com.ralsanex.rankrank.xy;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;
import com.ralsanex.rankrank.EntryActivity;
import com.ralsanex.rankrank.R;
import com.ralsanex.rankrank.RankRankApplication;
import com.tencent.tgclubsdk.api.TgApi;
import com.tencent.tgclubsdk.api.TgApiFactory;
import com.tencent.tgclubsdk.api.TgHandler;
import com.tencent.tgclubsdk.api.TgReq;
import com.tencent.tgclubsdk.api.TgResp;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class XyAuth extends UniModule {

    /**
     * Static pending-request state shared by all module instances and the static handler: the
     * latest login or auth callback, its request type, and a code that arrived with no callback
     * waiting. A new login or auth replaces any earlier pending callback.
     */
    private static UniJSCallback lastCallback;
    private static Integer lastType;
    private static String lastCode;

    private static TgHandler handler = new TgHandler() {
        @Override
        public void onResp(TgResp resp) {
            // If EntryActivity is not alive it is started first; FLAG_ACTIVITY_NEW_TASK is
            // required because the start comes from the application context, not an activity.
            if(!RankRankApplication.getInstance().activityIsAlive(EntryActivity.class)) {
                Intent intent = new Intent(RankRankApplication.getInstance(), EntryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                RankRankApplication.getInstance().startActivity(intent);
            }
            // With a waiting callback the result goes to JavaScript as data {type, authCode} and
            // all pending state is cleared; otherwise only the code is kept for getLastAuthCode.
            if(lastCallback != null) {
                JSONObject ret = new JSONObject();
                ret.put("code", "succ");
                JSONObject data = new JSONObject();
                ret.put("data", data);
                data.put("type", resp.getType());
                data.put("authCode", resp.getCode());
                lastCallback.invoke(ret);
                lastCallback = null;
                lastType = null;
                lastCode = null;
            } else {
                lastCode = resp.getCode();
            }
        }

        @Override
        public void onError(Integer type, int code, String msg) {
            // Errors with no waiting callback are dropped; when one is waiting, all three fields
            // are cleared, including any saved code.
            if(lastCallback != null) {
                JSONObject ret = new JSONObject();
                ret.put("code", "xy_auth_fail");
                JSONObject data = new JSONObject();
                ret.put("data", data);
                data.put("type", type);
                data.put("errCode", code);
                lastCallback.invoke(ret);
                lastCallback = null;
                lastType = null;
                lastCode = null;
            }
        }

        @Override
        public void onCancel(Integer type) {
            if(lastCallback != null) {
                JSONObject ret = new JSONObject();
                ret.put("code", "xy_auth_fail");
                JSONObject data = new JSONObject();
                ret.put("data", data);
                // The type comes from the last request; the SDK's cancel type is reported as
                // errCode. lastCode is left as it was.
                data.put("type", lastType);
                data.put("errCode", type);
                lastCallback.invoke(ret);
                lastCallback = null;
                lastType = null;
            }
        }
    };

    /**
     * Tests FLAG_DEBUGGABLE on the app's own ApplicationInfo; if the lookup fails it prints the
     * stack trace and returns false. The result sets the SDK's debug mode at init.
     */
    public static boolean isDebuggable( Context context )
    {
        boolean debuggable = false;

        PackageManager pm = context.getPackageManager();
        try
        {
            ApplicationInfo appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
            debuggable = (0 != ( appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE ));
        }
        catch ( PackageManager.NameNotFoundException e )
        {
            e.printStackTrace();
        }
        return debuggable;
    }

    /**
     * Shared by checkApiInit and staticInit, so the SDK init runs once, through whichever path
     * comes first.
     */
    private static boolean isInited = false;
    /**
     * Lazy init from a JS call, using the module's context for the resources and TgApi, while the
     * handler is still registered with the application object.
     */
    private void checkApiInit() {
        if(isInited) {
            return;
        }
        Context context = mWXSDKInstance.getContext();
        String xyAppId = context.getResources().getString(R.string.xy_app_id);
        TgApi myTgApi = TgApiFactory.Companion.createTgAPI(context, xyAppId);
        myTgApi.init(RankRankApplication.getInstance(), handler, isDebuggable(context), "rankxyauth");
        isInited = true;
    }

    /**
     * Same setup driven by an Application object, so it needs no module instance.
     */
    public static void staticInit(Application app) {
        if(isInited) {
            return;
        }
        String xyAppId = app.getResources().getString(R.string.xy_app_id);
        TgApi myTgApi = TgApiFactory.Companion.createTgAPI(app, xyAppId);
        myTgApi.init(app, handler, isDebuggable(app), "rankxyauth");
        isInited = true;
    }

    @UniJSMethod(uiThread = false)
    public void init(UniJSCallback callback) {
        checkApiInit();
        if(callback != null) {
            JSONObject ret = new JSONObject();
            ret.put("code", "succ");
            callback.invoke(ret);
        }
    }

    @UniJSMethod(uiThread = false)
    public void login(UniJSCallback callback) {
        checkApiInit();
        // The callback is stored before sending so the handler can answer it; a fresh TgApi is
        // created for the same app ID on each call.
        lastCallback = callback;
        // request type 1: login
        lastType = 1;
        Context context = mWXSDKInstance.getContext();
        String xyAppId = context.getResources().getString(R.string.xy_app_id);
        TgApi myTgApi = TgApiFactory.Companion.createTgAPI(context, xyAppId);
        TgReq req = new TgReq();
        req.setType(lastType);
        myTgApi.sendReq(req);
    }

    @UniJSMethod(uiThread = false)
    public void auth(UniJSCallback callback) {
        checkApiInit();
        // Same flow as login, with request type 2.
        lastCallback = callback;
        // request type 2: auth
        lastType = 2;
        Context context = mWXSDKInstance.getContext();
        String xyAppId = context.getResources().getString(R.string.xy_app_id);
        TgApi myTgApi = TgApiFactory.Companion.createTgAPI(context, xyAppId);
        TgReq req = new TgReq();
        req.setType(lastType);
        myTgApi.sendReq(req);
    }

    @UniJSMethod(uiThread = false)
    public void getLastAuthCode(UniJSCallback callback) {
        checkApiInit();
        // While a login or auth is pending, returns empty data and leaves any saved code in place;
        // otherwise hands over the saved code (null if none) and clears it, so each code is
        // returned at most once.
        if(lastCallback != null) {
            JSONObject ret = new JSONObject();
            ret.put("code", "succ");
            ret.put("data", "");
            callback.invoke(ret);
        } else {
            JSONObject ret = new JSONObject();
            ret.put("code", "succ");
            ret.put("data", lastCode);
            callback.invoke(ret);
            lastCode = null;
        }
    }

    @UniJSMethod(uiThread = false)
    public void openXyPage(String path, UniJSCallback callback) {
        checkApiInit();
        Context context = mWXSDKInstance.getContext();
        String xyAppId = context.getResources().getString(R.string.xy_app_id);
        TgApi myTgApi = TgApiFactory.Companion.createTgAPI(context, xyAppId);
        TgReq req = new TgReq();
        // request type 3: open page
        req.setType(3);
        // No response is tracked: "succ" is reported once the request is handed to the SDK, and
        // callback must not be null.
        myTgApi.openXyPage(req, path);
        JSONObject ret = new JSONObject();
        ret.put("code", "succ");
        callback.invoke(ret);
    }
}
