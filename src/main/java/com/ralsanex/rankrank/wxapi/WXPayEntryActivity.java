/*
 * Empty subclass that inherits all WeChat Pay callback handling from AbsWXPayCallbackActivity.
 */
package com.ralsanex.rankrank.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity { }
