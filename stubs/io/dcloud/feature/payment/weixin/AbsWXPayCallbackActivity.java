package io.dcloud.feature.payment.weixin;

import android.app.Activity;

/**
 * Stand-in for the uni-app runtime's WeChat Pay callback activity: a plain activity.
 */
public class AbsWXPayCallbackActivity extends Activity { }
