/*
 * Exposes a JavaScript init that starts Bugly crash reporting with the instance's context, a fixed
 * app ID and debug mode off; its callback is never invoked.
 */
package com.ralsanex.rankrank.bugly;

import com.tencent.bugly.crashreport.CrashReport;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.json.JSONObject;

public class BuglyModule extends UniModule {
    
    @UniJSMethod(uiThread = true)
    public void init(JSONObject options, UniJSCallback callback) {
        CrashReport.initCrashReport(mWXSDKInstance.getContext(), "YOUR_BUGLY_APP_ID", false);
	}
    
}
