/*
 * Checks the state RankRankApplication.onCreate leaves behind once Robolectric has created the
 * application from the manifest: the static instance, the auth SDK's configuration and handler,
 * the push foreground switch, and the app id in the SDK's log. Because the log is written
 * asynchronously, TgLogTest.awaitLog polls for it.
 */
package com.ralsanex.rankrank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tencent.qcloud.tim.push.TIMPushManager;
import com.tencent.tgclubsdk.TgLogTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import sdk.tgclub.impl.SdkConfig;

/** Job 1: Android creates the app from the manifest and runs onCreate (its own JVM: a new process). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void onCreateSetsInstanceInitialisesAuthSdkAndPush() throws Exception {
        RankRankApplication app = (RankRankApplication) RuntimeEnvironment.getApplication();
        assertSame(app, RankRankApplication.getInstance());
        assertSame(app, SdkConfig.INSTANCE.getApplication());
        assertEquals("rankxyauth", SdkConfig.INSTANCE.getScheme());
        assertNotNull(SdkConfig.INSTANCE.getHandlers().get("com.tencent.tgclub"));
        // The field is private to the push manager, so it is read by reflection; startup must
        // leave it true.
        assertTrue((Boolean) ReflectionHelpers.getField(TIMPushManager.getInstance(), "foregroundNotificationsDisabled"));
        // the SDK logs the app id it was created with
        TgLogTest.awaitLog("appId:" + app.getString(R.string.xy_app_id) + ",");
    }
}
