package io.dcloud.application;

import android.app.Application;

/**
 * Stand-in for the uni-app runtime's application class (the runtime is not served by any
 * registry): a plain Application.
 */
public class DCloudApplication extends Application { }
