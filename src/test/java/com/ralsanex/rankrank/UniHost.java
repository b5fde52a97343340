/*
 * Plays the host's part for the tests and the example with three static helpers. module builds a
 * plugin module the way the uni-app runtime would, installAuthApp registers the auth app's package
 * with the shadow package manager, and launch opens an activity as if another package had sent the
 * intent.
 */
package com.ralsanex.rankrank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.taobao.weex.WXSDKInstance;
import com.tencent.tgclub.TgClubApp;

import io.dcloud.feature.uniapp.common.UniModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The hosts' part for the tests and the example: the uni-app runtime hands a module the SDK
 * instance of a page whose context is the app (both fields); Android installs the auth app and
 * delivers an intent that another package sent.
 */
public final class UniHost {
    private UniHost() { }

    public static <T extends UniModule> T module(Class<T> moduleClass) throws ReflectiveOperationException {
        // The module class needs an accessible no-argument constructor.
        T module = moduleClass.getDeclaredConstructor().newInstance();
        // Both inherited fields get the same instance, so module code reading either one sees the
        // application as its context.
        module.mWXSDKInstance = module.mUniSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication());
        return module;
    }

    public static void installAuthApp() {
        // A package record holding only the package name on both the package and its application
        // info is enough for installed-package checks such as isTgAppInstalled to find it.
        PackageInfo info = new PackageInfo();
        info.packageName = TgClubApp.PACKAGE_NAME;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = TgClubApp.PACKAGE_NAME;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent, String sender) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        // mReferrer is set before setup runs onCreate, so the activity's getReferrer already
        // reports sender there; TgSdkTest shows TgAuthActivity rejecting any sender but the auth
        // app.
        ReflectionHelpers.setField(Activity.class, controller.get(), "mReferrer", sender);
        // setup drives the activity through create, start and resume, so the returned controller
        // holds a running activity.
        return controller.setup();
    }
}
