/*
 * Tests TPush, the uni-app module over the push manager singleton, after Robolectric has started
 * the app. Each test builds TPush through UniHost.module and collects every callback argument in
 * results, and lastResult serialises the latest one for exact string comparison. Push state the
 * module changes is read back from the manager, either through its own getRegistrationID or by
 * reflection on private fields. Messages and clicks are fed in through the manager, as the push
 * service would deliver them, and show up in the log under TPush's class name.
 */
package com.ralsanex.rankrank.tpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.ralsanex.rankrank.UniHost;
import com.taobao.weex.WXSDKInstance;
import com.tencent.qcloud.tim.push.TIMPushCallback;
import com.tencent.qcloud.tim.push.TIMPushManager;
import com.tencent.qcloud.tim.push.TIMPushMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 8 to 14: TPush over TIM push, with the app started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class TPushTest {
    private final TIMPushManager push = TIMPushManager.getInstance();
    private final List<Object> results = new ArrayList<>();

    private String lastResult() {
        // Reads only the newest result, so each assertion must follow the call it checks; an empty
        // list throws.
        return JSON.toJSONString(results.get(results.size() - 1));
    }

    /**
     * Reads the ID through the manager's callback and returns it only if the callback ran before
     * the call returned; otherwise the result is null.
     */
    private String registrationID() {
        // A one-element array, because the anonymous callback can only capture an effectively
        // final local.
        String[] id = new String[1];
        push.getRegistrationID(new TIMPushCallback() {
            @Override public void onSuccess(Object data) { id[0] = (String) data; }
            @Override public void onError(int code, String desc, Object data) { }
        });
        return id[0];
    }

    @Test
    public void initListenerLogsReceivedMessagesAndClicks() {
        // Nothing here installs a listener: the messages are logged by the listener the
        // application set up at start.
        push.deliverMessage(new TIMPushMessage("RankRank", "new rank", "rank/7"));
        push.clickNotification("rank/8");
        List<String> logs = new ArrayList<>();
        ShadowLog.getLogsForTag(TPush.class.getName()).forEach(item -> logs.add(item.msg));
        // The message is logged as JSON with its keys in alphabetical order: desc, ext, title.
        assertTrue(logs.toString(), logs.contains("收到PUSHMSG:{\"desc\":\"new rank\",\"ext\":\"rank/7\",\"title\":\"RankRank\"}"));
        assertTrue(logs.toString(), logs.contains("CLICK PUSHMSG:rank/8"));
    }

    @Test
    public void registerAndUnregisterAnswerSuccOrError() throws Exception {
        TPush tpush = UniHost.module(TPush.class);
        tpush.registerPush(results::add);
        assertEquals("{\"code\":\"succ\"}", lastResult());
        tpush.unRegisterPush(results::add);
        assertEquals("{\"code\":\"succ\"}", lastResult());
        // A second unregister with nothing registered answers an error with a message instead of
        // succ.
        tpush.unRegisterPush(results::add);
        assertEquals("{\"code\":\"error\",\"message\":\"push is not registered\"}", lastResult());
        // An SDK instance without a context makes registerPush answer an error rather than throw.
        tpush.mWXSDKInstance = new WXSDKInstance(null);
        tpush.registerPush(results::add);
        assertEquals("{\"code\":\"error\",\"message\":\"context is null\"}", lastResult());
    }

    @Test
    public void foregroundSwitchAndClickedNotificationExt() throws Exception {
        TPush tpush = UniHost.module(TPush.class);
        tpush.disablePostNotificationInForeground(false, results::add);
        assertEquals("{\"code\":\"succ\"}", lastResult());
        // false clears the manager's foreground flag and true sets it again; a null callback is
        // accepted.
        assertFalse((Boolean) ReflectionHelpers.getField(push, "foregroundNotificationsDisabled"));
        tpush.disablePostNotificationInForeground(true, null);
        assertTrue((Boolean) ReflectionHelpers.getField(push, "foregroundNotificationsDisabled"));
        push.clickNotification("{\"page\":\"rank/9\"}");
        tpush.getNotificationExtInfo(results::add);
        // The ext of the last clicked notification comes back as a string, so its JSON arrives
        // escaped inside data.
        assertEquals("{\"code\":\"succ\",\"data\":\"{\\\"page\\\":\\\"rank/9\\\"}\"}", lastResult());
    }

    @Test
    public void lockScreenPermissionFollowsMakersChannel() throws Exception {
        TPush tpush = UniHost.module(TPush.class);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // For each maker, the channel with that maker's id decides, next to an unrelated
        // low-importance channel. In these cases importance 4 gives 1 and importances 3 and 2 give
        // 2; for example, the channel with id im at importance 3 answers 2.
        String[][] cases = {
            // maker, its channel's id, importance, expected
            {"Xiaomi", "mipush|com.ralsanex.rankrank|130901", "4", "1"},
            {"HUAWEI", "im", "3", "2"},
            {"OPPO", "push_oplus_category_service", "4", "1"},
            {"vivo", "any", "2", "2"}, // no id for the maker: the single channel decides
        };
        for (String[] c : cases) {
            // MANUFACTURER is a static final field of Build, so it is changed through reflection
            // before each case.
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", c[0]);
            nm.createNotificationChannel(new NotificationChannel(c[1], c[1], Integer.parseInt(c[2])));
            nm.createNotificationChannel(new NotificationChannel("other", "other", NotificationManager.IMPORTANCE_LOW));
            if (c[0].equals("vivo")) {
                // In the case with no id for the maker, the extra channel is removed so exactly
                // one channel remains and decides the answer.
                nm.deleteNotificationChannel("other");
            }
            tpush.getLockScreenNotificationPermission(results::add);
            assertEquals(c[0], "{\"code\":\"succ\",\"data\":" + c[3] + "}", lastResult());
            // Only the maker's channel is removed; the other channel is created again with the
            // same id on the next round.
            nm.deleteNotificationChannel(c[1]);
        }
        // several channels, none the maker's: 0
        nm.createNotificationChannel(new NotificationChannel("other", "other", NotificationManager.IMPORTANCE_LOW));
        // Two channels, one of them high importance, still give 0 because neither carries the
        // maker's id; with no channels left the answer is 0 as well.
        nm.createNotificationChannel(new NotificationChannel("second", "second", NotificationManager.IMPORTANCE_HIGH));
        tpush.getLockScreenNotificationPermission(results::add);
        assertEquals("{\"code\":\"succ\",\"data\":0}", lastResult());
        nm.deleteNotificationChannel("other");
        nm.deleteNotificationChannel("second");
        tpush.getLockScreenNotificationPermission(results::add);
        assertEquals("{\"code\":\"succ\",\"data\":0}", lastResult());
    }

    @Test
    public void setRegistrationIdRegistersWithNewIdFromEveryState() throws Exception {
        TPush tpush = UniHost.module(TPush.class);
        // no ID yet; then an ID while registered; then an ID while not registered
        ReflectionHelpers.setField(push, "registrationID", null);
        tpush.setRegistrationID("user-1", results::add);
        assertEquals("{\"code\":\"succ\"}", lastResult());
        assertEquals("user-1", registrationID());
        tpush.setRegistrationID("user-2", results::add);
        assertEquals("{\"code\":\"succ\"}", lastResult());
        assertEquals("user-2", registrationID());
        // A null callback is accepted, so unregistering here only changes state.
        tpush.unRegisterPush(null);
        tpush.setRegistrationID("user-3", results::add);
        assertEquals("{\"code\":\"succ\"}", lastResult());
        assertEquals("user-3", registrationID());
        tpush.unRegisterPush(results::add);
        assertEquals("{\"code\":\"succ\"}", lastResult());
        // An empty ID answers an error and leaves the stored ID unchanged, as the next assertion
        // shows.
        tpush.setRegistrationID("", results::add);
        assertEquals("{\"code\":\"error\",\"message\":\"registration ID is empty\"}", lastResult());
        assertEquals("user-3", registrationID());
    }
}
