/*
 * Tests XyAuth, the uni-app module over the auth SDK, end to end. Before each test the auth app is
 * installed and a module is built through UniHost. A call starts the SDK's request intent, which
 * the test takes from Robolectric's queue with nextStarted. answer then passes that request to
 * TgClubApp.answer and launches TgAuthActivity with the reply as if the auth app had sent it.
 * Results are the arguments the module's callback receives, compared as JSON.
 */
package com.ralsanex.rankrank.xy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.ralsanex.rankrank.EntryActivity;
import com.ralsanex.rankrank.UniHost;
import com.tencent.tgclub.TgClubApp;
import com.tencent.tgclubsdk.TgAuthActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 15 to 18: XyAuth through the auth SDK, answered by the auth app through TgAuthActivity. */
@RunWith(RobolectricTestRunner.class)
public class XyAuthTest {
    private final List<Object> results = new ArrayList<>();
    private XyAuth xyAuth;

    @Before
    public void setUp() throws Exception {
        // Installed first, so requests go to the auth app; TgSdkTest shows that without it sendReq
        // answers -4 and opens a download page.
        UniHost.installAuthApp();
        xyAuth = UniHost.module(XyAuth.class);
    }

    private static Intent nextStarted() {
        // Pulls the oldest queued intent the application started, or null when the queue is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The auth app answers request, and Android hands its answer to TgAuthActivity. */
    private static void answer(Intent request, String ret, String code) {
        assertEquals("tgclub", request.getScheme());
        // Launched with the auth app's package as referrer, because TgAuthActivity reports error
        // -5 for any other sender.
        UniHost.launch(TgAuthActivity.class, TgClubApp.answer(request, ret, code), TgClubApp.PACKAGE_NAME);
    }

    private String lastResult() {
        return JSON.toJSONString(results.get(results.size() - 1));
    }

    @Test
    public void initAnswersSucc() {
        xyAuth.init(results::add);
        assertEquals("{\"code\":\"succ\"}", lastResult());
    }

    @Test
    public void loginApprovedGivesCodeAndBringsEntryActivityBack() {
        xyAuth.login(results::add);
        answer(nextStarted(), "0", "CODE-1");
        // login answers with type 1 and auth with type 2, next to the code the auth app sent.
        assertEquals("{\"code\":\"succ\",\"data\":{\"authCode\":\"CODE-1\",\"type\":1}}", lastResult());
        Intent entry = nextStarted();
        assertEquals(EntryActivity.class.getName(), entry.getComponent().getClassName());
        // With no EntryActivity alive, XyAuth starts it after the answer, with
        // FLAG_ACTIVITY_NEW_TASK set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, entry.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void aliveEntryActivityIsNotStartedAgain() {
        // Once EntryActivity is alive, the answer must start nothing more.
        Robolectric.buildActivity(EntryActivity.class).setup();
        xyAuth.auth(results::add);
        answer(nextStarted(), "0", "CODE-2");
        assertEquals("{\"code\":\"succ\",\"data\":{\"authCode\":\"CODE-2\",\"type\":2}}", lastResult());
        assertNull(nextStarted());
    }

    @Test
    public void cancelAndFailureGiveXyAuthFail() {
        xyAuth.auth(results::add);
        // Return value -12 answers xy_auth_fail for type 2; -3 on a login answers xy_auth_fail
        // with errCode -11 and type 1.
        answer(nextStarted(), "-12", null);
        assertEquals("xy_auth_fail", JSON.parseObject(lastResult()).getString("code"));
        assertEquals(2, JSON.parseObject(lastResult()).getJSONObject("data").getIntValue("type"));
        xyAuth.login(results::add);
        answer(nextStarted(), "-3", null);
        assertEquals("{\"code\":\"xy_auth_fail\",\"data\":{\"errCode\":-11,\"type\":1}}", lastResult());
    }

    @Test
    public void lastAuthCodeIsEmptyWhilePendingThenAnUnclaimedCodeOnce() {
        xyAuth.login(results::add);
        // While a login is pending, the last code is an empty string.
        xyAuth.getLastAuthCode(results::add);
        assertEquals("{\"code\":\"succ\",\"data\":\"\"}", lastResult());
        Intent request = nextStarted();
        answer(request, "0", "CODE-3");
        // the same request answered again, with no caller waiting
        answer(request, "0", "CODE-4");
        xyAuth.getLastAuthCode(results::add);
        assertEquals("{\"code\":\"succ\",\"data\":\"CODE-4\"}", lastResult());
        xyAuth.getLastAuthCode(results::add);
        // The kept code is handed out once: the next call answers succ without a data field.
        assertEquals("{\"code\":\"succ\"}", lastResult());
    }

    @Test
    public void openXyPageOpensThePage() {
        // The page opens through an ACTION_VIEW intent carrying the given address as its data.
        xyAuth.openXyPage("https://example.com/xy/page", results::add);
        assertEquals("{\"code\":\"succ\"}", lastResult());
        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://example.com/xy/page", page.getDataString());
    }
}
