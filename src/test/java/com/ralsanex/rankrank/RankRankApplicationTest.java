/*
 * Exercises RankRankApplication and the activities declared in the manifest, each through
 * Robolectric's activity controllers. The tests check the application's tracking of live
 * activities, the status-bar padding it applies to the picker only, the push permission activity
 * it drops on start, and the process name it reads from the command line. They also check that the
 * launcher and WX activities resolve and stay open, and that Bugly starts through BuglyModule with
 * the module's context.
 */
package com.ralsanex.rankrank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.WindowInsets;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import com.dmcbig.mediapicker.PickerActivity;
import com.ralsanex.rankrank.bugly.BuglyModule;
import com.ralsanex.rankrank.wxapi.WXEntryActivity;
import com.ralsanex.rankrank.wxapi.WXPayEntryActivity;
import com.tencent.bugly.crashreport.CrashReport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 2 to 7 and 24: the application class, the launcher, Bugly and the WeChat activities. */
@RunWith(RobolectricTestRunner.class)
public class RankRankApplicationTest {
    private final RankRankApplication app = (RankRankApplication) RuntimeEnvironment.getApplication();

    @Test
    public void activityIsAliveFromCreateToDestroyForExactClassOnly() {
        // Tracking runs from onCreate to onDestroy and matches the exact class, so a live
        // EntryActivity does not make Activity.class count as alive.
        assertFalse(app.activityIsAlive(EntryActivity.class));
        ActivityController<EntryActivity> entry = Robolectric.buildActivity(EntryActivity.class).create();
        assertTrue(app.activityIsAlive(EntryActivity.class));
        assertFalse(app.activityIsAlive(Activity.class));
        entry.destroy();
        assertFalse(app.activityIsAlive(EntryActivity.class));
    }

    @Test
    public void pickerContentIsPaddedByStatusBarInsetOthersAreNot() {
        // A top system inset of 48 pixels with no other sides, converted to the platform
        // WindowInsets the view dispatch expects.
        WindowInsets insets = new WindowInsetsCompat.Builder().setSystemWindowInsets(Insets.of(0, 48, 0, 0)).build().toWindowInsets();
        View picker = Robolectric.buildActivity(PickerActivity.class).setup().get().findViewById(android.R.id.content);
        // The picker's content view takes the top inset as padding (48) and consumes it, so the
        // insets handed back report 0 at the top.
        WindowInsets left = picker.dispatchApplyWindowInsets(insets);
        assertEquals(48, picker.getPaddingTop());
        assertEquals(0, left.getSystemWindowInsetTop());
        // The same insets leave EntryActivity's content unpadded, so the padding applies only to
        // the picker.
        View entry = Robolectric.buildActivity(EntryActivity.class).setup().get().findViewById(android.R.id.content);
        entry.dispatchApplyWindowInsets(insets);
        assertEquals(0, entry.getPaddingTop());
    }

    @Test
    public void startActivityDropsPushPermissionActivityOnly() {
        // The start of the push permission activity is swallowed, so nothing is queued, while an
        // ordinary start right after is still recorded.
        app.startActivity(new Intent().setComponent(new ComponentName(app, "com.tencent.qcloud.tim.push.permission.PermissionRequestActivity")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertNull(shadowOf(app).getNextStartedActivity());
        app.startActivity(new Intent(app, EntryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertEquals(EntryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void processNameIsTrimmedCmdlineOrNull() {
        // The current JVM's own pid is used, whose command line contains java; the trailing NUL
        // separator must have been trimmed. The impossible pid -1 gives null instead of an
        // exception.
        String name = RankRankApplication.getProcessName((int) ProcessHandle.current().pid());
        assertTrue(name, name.contains("java") && !name.endsWith("\0"));
        assertNull(RankRankApplication.getProcessName(-1));
    }

    @Test
    public void launcherAndWeChatActivitiesOpenFromManifest() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(EntryActivity.class.getName(), launch.getComponent().getClassName());
        // The launcher activity must survive setup with the launch intent instead of finishing at
        // once.
        assertFalse(Robolectric.buildActivity(EntryActivity.class, launch).setup().get().isFinishing());
        for (Class<? extends Activity> wx : java.util.List.of(WXEntryActivity.class, WXPayEntryActivity.class)) {
            // Both WX activities must be exported in the manifest so that another app can start
            // them.
            assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, wx), PackageManager.GET_META_DATA).exported);
            assertFalse(Robolectric.buildActivity(wx).setup().get().isFinishing());
        }
    }

    @Test
    public void buglyInitStartsCrashReportWithModuleContext() throws Exception {
        // The module is built by the test host, so its context is the application; the options are
        // empty and the callback is null.
        UniHost.module(BuglyModule.class).init(new JSONObject(), null);
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());
        assertNotNull(CrashReport.getContext());
        // CrashReport keeps a context whose application context is this application.
        assertSame(app, CrashReport.getContext().getApplicationContext());
    }
}
