/*
 * Tracks the app's live activities, filters which activities may be started and adjusts window
 * insets on one picker screen. In onCreate it publishes the singleton, then runs XyAuth.staticInit
 * and TPush.init, then registers lifecycle callbacks. Those callbacks add each created activity to
 * activityList and remove it when destroyed, and activityIsAlive answers from that list.
 * getProcessName reads a process name from procfs.
 */
package com.ralsanex.rankrank;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.ralsanex.rankrank.tpush.TPush;
import com.ralsanex.rankrank.xy.XyAuth;

import io.dcloud.application.DCloudApplication;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.StringUtils;

public class RankRankApplication extends DCloudApplication {
    private static final String TAG = RankRankApplication.class.getName();
    private static RankRankApplication _instance;
    /**
     * Holds every activity created after the callbacks are registered in onCreate; activities
     * created earlier never appear. Each entry is removed in onActivityDestroyed.
     */
    public List<Activity> activityList = new ArrayList<>();

    /**
     * Returns null until onCreate has run.
     */
    public static RankRankApplication getInstance() {
        return _instance;
    }

    /**
     * Matches the exact runtime class, so a subclass of cls does not count as alive.
     */
    public boolean activityIsAlive(Class<?> cls) {
        for (Activity activity : this.activityList) {
            if (activity.getClass() == cls) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void startActivity(Intent intent) {
        ComponentName component;
        // Intents aimed at this class name are dropped without starting anything; every other
        // intent, including null, goes to the superclass.
        if (intent != null && (component = intent.getComponent()) != null && StringUtils.equals(component.getClassName(), "com.tencent.qcloud.tim.push.permission.PermissionRequestActivity")) {
            return;
        }
        super.startActivity(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;
        XyAuth.staticInit(this);
        TPush.init();
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // Added before the class-name check, so the picker activity is tracked like any
                // other.
                activityList.add(activity);
                Log.d(TAG, "onActivityCreated: " + activity.getClass());
                if (activity.getClass().getName().equals("com.dmcbig.mediapicker.PickerActivity")) {
                    fixEdgeToEdge(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d(TAG, "onActivityStarted: " + activity.getClass());
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activityList.remove(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }
        });
    }


    private void fixEdgeToEdge(Activity activity) {
        View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (rootView != null) {
            // Pads the content view by the status bar height and passes on insets with that top
            // part used up. For example, a top inset of 72 px gives 72 px of top padding, and
            // children see a top inset of 0.
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
                int statusBarHeight = insets.getSystemWindowInsetTop();
                v.setPadding(0, statusBarHeight, 0, 0);
                return insets.inset(0, statusBarHeight, 0, 0);
            });
            // Asks for a new inset pass so the listener runs even if insets were already
            // delivered.
            rootView.requestApplyInsets();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Returns null if the file cannot be opened or read.
     */
    public static String getProcessName(int pid) {
        BufferedReader bufferedReader = null;
        String processName;
        try {
            bufferedReader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            processName = bufferedReader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                // trim also strips trailing NUL characters, which cmdline uses to separate
                // arguments.
                processName = processName.trim();
            }
        } catch (Throwable th) {
            try {
                th.printStackTrace();
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }
        try {
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return processName;
    }


}
