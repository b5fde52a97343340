package com.tencent.tgclub;

import android.content.Intent;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

import sdk.tgclub.util.ParamCodec;

/**
 * Stand-in for the auth app com.tencent.tgclub (another app, not part of this project): it takes
 * the tgclub://redirect intent the SDK sends and answers on the redirect URL that the auth page's
 * param names, with that request's uniqueId and the given ret and code, encoded as the SDK reads
 * them. Whether it is installed is the host's (the package manager's) business.
 */
public final class TgClubApp {
    public static final String PACKAGE_NAME = "com.tencent.tgclub";

    private TgClubApp() { }

    public static Intent answer(Intent redirect, String ret, String code) {
        String authUrl = redirect.getData().getQueryParameter("url");
        // the auth page reads its param as it stands: base64 may hold '+', which a query decode turns into ' '
        String param = authUrl.substring(authUrl.indexOf("param=") + "param=".length());
        Map<String, String> request = ParamCodec.INSTANCE.decodeParams(param);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("uniqueId", request.get("uniqueId"));
        answer.put("ret", ret);
        if (code != null) {
            answer.put("code", code);
        }
        Uri uri = Uri.parse(request.get("redirectUrl") + "?param=" + Uri.encode(ParamCodec.INSTANCE.encodeParams(answer)));
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
