package com.ralsanex.rankrank;

import com.taobao.weex.WXSDKInstance;

import io.dcloud.feature.uniapp.common.UniModule;

import org.robolectric.RuntimeEnvironment;

/**
 * The uni-app runtime's part for the tests and the example: a module gets the SDK instance of a
 * page whose context is the app, in both fields.
 */
public final class UniHost {
    private UniHost() { }

    public static <T extends UniModule> T module(Class<T> moduleClass) throws ReflectiveOperationException {
        T module = moduleClass.getDeclaredConstructor().newInstance();
        module.mWXSDKInstance = module.mUniSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication());
        return module;
    }
}
