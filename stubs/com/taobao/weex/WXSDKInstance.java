package com.taobao.weex;

import android.content.Context;

/**
 * Stand-in for the uni-app (weex) runtime's SDK instance: holds the context the page runs in.
 */
public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
