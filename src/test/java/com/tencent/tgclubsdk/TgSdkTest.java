/*
 * Tests the auth SDK's public API against a TgApi that setUp creates and initialises with app id
 * APP-1, the rankxyauth scheme and a handler. The handler turns every onResp, onError and onCancel
 * call into a string in calls. A request goes out as a started tgclub redirect intent, the auth
 * app's reply comes back through TgAuthActivity launched via UniHost, and ParamCodec packs a
 * request's parameters into one query value. The tests cover creation, sendReq and openXyPage
 * result codes, how the redirect activity maps a reply and its sender to handler calls, and the
 * codec's round trip.
 */
package com.tencent.tgclubsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.ralsanex.rankrank.UniHost;
import com.tencent.tgclub.TgClubApp;
import com.tencent.tgclubsdk.api.TgApi;
import com.tencent.tgclubsdk.api.TgApiFactory;
import com.tencent.tgclubsdk.api.TgHandler;
import com.tencent.tgclubsdk.api.TgReq;
import com.tencent.tgclubsdk.api.TgResp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.tgclub.impl.SdkConfig;
import sdk.tgclub.util.ParamCodec;

/** Jobs 19 to 22: the auth SDK's API, its redirect activity and its param codec. */
@RunWith(RobolectricTestRunner.class)
public class TgSdkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    private TgApi api;

    @Before
    public void setUp() {
        // createTgAPI takes a context and an app id; init then registers the handler and the
        // scheme that replies return to.
        api = TgApiFactory.Companion.createTgAPI(app, "APP-1");
        api.init(app, new TgHandler() {
            @Override public void onResp(TgResp resp) { calls.add("resp " + resp.getType() + " " + resp.getCode()); }
            @Override public void onError(Integer type, int code, String msg) { calls.add("error " + type + " " + code); }
            @Override public void onCancel(Integer type) { calls.add("cancel " + type); }
        }, false, "rankxyauth");
    }

    /**
     * A null type is allowed, so the missing-type result code can be tested.
     */
    private static TgReq req(Integer type) {
        TgReq req = new TgReq();
        req.setType(type);
        return req;
    }

    @Test
    public void createTgApiNeedsContextAndAppId() {
        // A null context or a null app id gives no API at all instead of an exception.
        assertNull(TgApiFactory.Companion.createTgAPI(null, "APP-1"));
        assertNull(TgApiFactory.Companion.createTgAPI(app, null));
        assertEquals("1.0.3", api.getSdkVersion());
    }

    @Test
    public void sendReqOpensAuthUrlWithEncodedParams() {
        UniHost.installAuthApp();
        assertTrue(api.isTgAppInstalled());
        assertEquals(0, api.sendReq(req(2)).getCode());
        Uri redirect = shadowOf(app).getNextStartedActivity().getData();
        assertEquals("tgclub://redirect", redirect.toString().substring(0, redirect.toString().indexOf('?')));
        String authUrl = redirect.getQueryParameter("url");
        assertTrue(authUrl, authUrl.startsWith("https://xinyue.qq.com/act/a20230103joyclub/public/appAuth/index.html?param="));
        // Everything after param= decodes to the request fields: the app id, a uniqueId of digits
        // followed by _type2 for request type 2, the app's package as bundleId, and the scheme
        // with ://auth.
        Map<String, String> params = ParamCodec.INSTANCE.decodeParams(authUrl.substring(authUrl.indexOf("param=") + 6));
        assertEquals("APP-1", params.get("appId"));
        assertTrue(params.get("uniqueId"), params.get("uniqueId").matches("\\d+_type2"));
        assertEquals(app.getPackageName(), params.get("bundleId"));
        assertEquals("rankxyauth://auth", params.get("redirectUrl"));
    }

    @Test
    public void sendReqResultCodes() {
        // The result codes are checked in order: no scheme gives -2, no type gives -3, and an app
        // that is not installed gives -4 and opens the download page.
        SdkConfig.INSTANCE.setScheme(null);
        assertEquals(-2, api.sendReq(req(1)).getCode());
        SdkConfig.INSTANCE.setScheme("rankxyauth");
        assertEquals(-3, api.sendReq(req(null)).getCode());
        assertFalse(api.isTgAppInstalled());
        assertEquals(-4, api.sendReq(req(1)).getCode());
        Intent download = shadowOf(app).getNextStartedActivity();
        assertTrue(download.getDataString(), download.getDataString().startsWith("https://xinyue.qq.com/act/a20230103joyclub/public/download/index.html?param="));
        // openXyPage gives -4 while the auth app is missing and 0 once it is installed.
        assertEquals(-4, api.openXyPage(req(3), "https://example.com/page").getCode());
        UniHost.installAuthApp();
        assertEquals(0, api.openXyPage(req(3), "https://example.com/page").getCode());
    }

    @Test
    public void authActivityAnswersByReferrerAndRet() {
        UniHost.installAuthApp();
        api.sendReq(req(1));
        Intent request = shadowOf(app).getNextStartedActivity();
        // The replies are checked in order. A reply from another package gives error -5, and ret 0
        // from the auth app gives a response with its code. Ret -12 gives a cancel and ret -1
        // gives error -11. An empty intent gives error -6 with a null type and finishes the
        // activity.
        UniHost.launch(TgAuthActivity.class, TgClubApp.answer(request, "0", "C1"), "com.other.app");
        UniHost.launch(TgAuthActivity.class, TgClubApp.answer(request, "0", "C2"), TgClubApp.PACKAGE_NAME);
        UniHost.launch(TgAuthActivity.class, TgClubApp.answer(request, "-12", null), TgClubApp.PACKAGE_NAME);
        UniHost.launch(TgAuthActivity.class, TgClubApp.answer(request, "-1", null), TgClubApp.PACKAGE_NAME);
        assertTrue(UniHost.launch(TgAuthActivity.class, new Intent(), TgClubApp.PACKAGE_NAME).get().isFinishing());
        assertEquals(List.of("error 1 -5", "resp 1 C2", "cancel 1", "error 1 -11", "error null -6"), calls);
    }

    @Test
    public void paramCodecRoundTrip() {
        // The code value contains + and /, which must survive encoding and decoding unchanged.
        Map<String, Object> params = Map.of("uniqueId", "1700000000000_type2", "ret", "0", "code", "a+b/c");
        assertEquals(params, ParamCodec.INSTANCE.decodeParams(ParamCodec.INSTANCE.encodeParams(params)));
        // Blank input decodes to null instead of an empty map.
        assertNull(ParamCodec.INSTANCE.decodeParams(" "));
    }
}
