package io.dcloud.feature.uniapp.common;

import com.taobao.weex.WXSDKInstance;

/**
 * Stand-in for the uni-app runtime's module base class: the runtime sets both fields to the SDK
 * instance of the page that created the module.
 */
public class UniModule {
    public WXSDKInstance mWXSDKInstance;
    public WXSDKInstance mUniSDKInstance;
}
