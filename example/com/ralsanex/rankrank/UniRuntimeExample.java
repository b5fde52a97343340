/*
 * Turns a script into the calls the app would receive on a device, with Robolectric standing in
 * for Android and this class acting as the uni-app host. run first maps plugin names to module
 * classes from the dcloud_uniplugins.json asset and opens the launcher intent. It then handles
 * each script line through authApp, the push manager or callJs. After each line it drains, through
 * startActivities, every intent started meanwhile and prints the TPush log lines added since the
 * last line. The fields carry state from one line to the next: cached modules keep their own
 * state, and authRequest holds the auth app's last request so that a later answer line can reply
 * to it.
 */
package com.ralsanex.rankrank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralsanex.rankrank.tpush.TPush;
import com.tencent.qcloud.tim.push.TIMPushManager;
import com.tencent.qcloud.tim.push.TIMPushMessage;
import com.tencent.tgclub.TgClubApp;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as a user does (Android played by Robolectric, the uni-app runtime by this class)
 * and runs the lines of the file given as -Dlines=FILE:
 *   Module.method [JSON arguments]  a JS call to a module of the plugin list; its callback prints
 *   tgclub installed | missing       the auth app com.tencent.tgclub is installed or not
 *   tgclub answer RET [CODE]         the auth app answers the SDK's last request
 *   push message {title,desc,ext}    the push service delivers a message
 *   push click EXT                   the user clicks a notification carrying EXT
 * After each line, what the app started is opened as Android would: the app's own activities are
 * launched, another app's or a web page's intent is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class UniRuntimeExample {
    /**
     * The application Robolectric built from the manifest, so its onCreate has already run when
     * run starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps the name before the dot in a call line to the fully qualified module class; a name
     * listed twice in the asset keeps its last class.
     */
    private final Map<String, String> pluginClasses = new HashMap<>();
    /**
     * Filled lazily on a module's first call and reused afterwards, so a module's fields, such as
     * its registration state, persist across script lines.
     */
    private final Map<String, UniModule> modules = new HashMap<>();
    /**
     * Null until startActivities sees an intent with the tgclub scheme leave the app; an answer
     * line before that passes null to TgClubApp.answer.
     */
    private Intent authRequest;
    /**
     * ShadowLog keeps every item ever logged under a tag, so only the items from this index on are
     * new since the previous line.
     */
    private int pushLogsShown;

    @Test
    public void run() throws Exception {
        try (InputStream in = app.getAssets().open("dcloud_uniplugins.json")) {
            // Expects an object whose nativePlugins array holds groups, each with a plugins array
            // of objects carrying name and class.
            for (Object group : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("nativePlugins")) {
                for (Object plugin : ((JSONObject) group).getJSONArray("plugins")) {
                    pluginClasses.put(((JSONObject) plugin).getString("name"), ((JSONObject) plugin).getString("class"));
                }
            }
        }
        // The launcher intent counts as sent by the app's own package, and any activity it starts
        // is drained in the same call.
        startActivities(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), app.getPackageName());
        // The script path comes from the lines system property; every line is trimmed before it is
        // tested, so indented comments are skipped too.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("lines")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The limit of three keeps the JSON or the "RET CODE" tail whole in words[2]: "tgclub
            // answer 0 CODE-1" gives tgclub, answer and "0 CODE-1".
            String[] words = line.split(" ", 3);
            if (words[0].equals("tgclub")) {
                authApp(words);
            } else if (words[0].equals("push")) {
                // Any second word other than message is treated as a click, with the third word as
                // the notification's ext.
                if (words[1].equals("message")) {
                    JSONObject message = JSON.parseObject(words[2]);
                    TIMPushManager.getInstance().deliverMessage(new TIMPushMessage(message.getString("title"), message.getString("desc"), message.getString("ext")));
                } else {
                    TIMPushManager.getInstance().clickNotification(words[2]);
                }
            } else {
                callJs(line);
            }
            // Passing null drains only the intents this line started, each counted as sent by the
            // app itself.
            startActivities(null, app.getPackageName());
            List<ShadowLog.LogItem> pushLogs = ShadowLog.getLogsForTag(TPush.class.getName());
            for (ShadowLog.LogItem item : pushLogs.subList(pushLogsShown, pushLogs.size())) {
                System.out.println("  log: " + item.msg);
            }
            pushLogsShown = pushLogs.size();
        }
    }

    /**
     * installed adds a package record, missing removes it, and any other word is read as "answer
     * RET [CODE]". The answer is opened as sent by the auth app's package, so the receiving
     * activity sees that referrer. For example, "tgclub answer -12" gives RET -12 and a null code.
     */
    private void authApp(String[] words) throws ClassNotFoundException {
        if (words[1].equals("installed")) {
            UniHost.installAuthApp();
        } else if (words[1].equals("missing")) {
            shadowOf(app.getPackageManager()).removePackage(TgClubApp.PACKAGE_NAME);
        } else {
            String[] answer = words[2].split(" ");
            startActivities(TgClubApp.answer(authRequest, answer[0], answer.length > 1 ? answer[1] : null), TgClubApp.PACKAGE_NAME);
        }
    }

    /**
     * Turns a line such as `TPush.setRegistrationID ["user-1"]` into a reflective call. Arguments
     * fill parameters by position, and a callback parameter takes up its own position. For
     * setRegistrationID(String, UniJSCallback), "user-1" goes to position 0 and the printing
     * callback to position 1. Extra JSON elements are ignored.
     */
    private void callJs(String line) throws Exception {
        int space = line.indexOf(' ');
        String call = space < 0 ? line : line.substring(0, space);
        JSONArray args = space < 0 ? new JSONArray() : JSON.parseArray(line.substring(space + 1));
        String name = call.substring(0, call.indexOf('.'));
        if (!modules.containsKey(name)) {
            // Built through UniHost.module, so the module holds an SDK instance whose context is
            // the application.
            modules.put(name, UniHost.module(Class.forName(pluginClasses.get(name)).asSubclass(UniModule.class)));
        }
        UniModule module = modules.get(name);
        // getMethods includes inherited public methods; the first one with a matching name and
        // @UniJSMethod is called, so overloads are not told apart.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(call.substring(name.length() + 1)) && method.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == UniJSCallback.class) {
                        // Prints on every invocation, so a callback that fires several times
                        // prints several lines.
                        values[i] = (UniJSCallback) data -> System.out.println("  " + call + " -> " + JSON.toJSONString(data));
                    } else if (types[i] == org.json.JSONObject.class) {
                        // The fastjson object is rebuilt from its text, because the module takes
                        // Android's org.json type, not fastjson's.
                        values[i] = new org.json.JSONObject(args.getJSONObject(i).toJSONString());
                    } else {
                        // fastjson converts the element to the parameter type, for example JSON
                        // true to a boolean parameter.
                        values[i] = args.getObject(i, types[i]);
                    }
                }
                method.invoke(module, values);
                return;
            }
        }
        // Reached only when no public method of that name carries @UniJSMethod.
        System.out.println("  no such method: " + call);
    }

    /** Opens intent as the sender package sent it, then every intent the app has started since. */
    private void startActivities(Intent intent, String sender) throws ClassNotFoundException {
        // Starts with the given intent or, when it is null, the first queued one, and keeps
        // pulling queued intents until none are left. Intents started by an activity launched here
        // are therefore handled in the same loop.
        for (intent = intent != null ? intent : shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
            // An intent that resolves to nothing, or to another package, is printed rather than
            // launched.
            if (target == null || !target.activityInfo.packageName.equals(app.getPackageName())) {
                if ("tgclub".equals(intent.getScheme())) {
                    // Kept so a later "tgclub answer" line has a request to reply to; a newer
                    // request replaces it.
                    authRequest = intent;
                }
                System.out.println("  opened outside the app: " + intent.getData());
                continue;
            }
            UniHost.launch(Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent, sender);
            // Only the first intent comes from the given sender; every intent pulled after it was
            // started by the app itself.
            sender = app.getPackageName();
            System.out.println("  launched " + target.activityInfo.name + (intent.getData() == null ? "" : " with " + intent.getData()));
        }
    }
}
