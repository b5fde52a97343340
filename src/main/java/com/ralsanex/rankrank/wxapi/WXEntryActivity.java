/*
 * Empty subclass that inherits all WeChat callback handling from AbsWXCallbackActivity.
 */
package com.ralsanex.rankrank.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity { }
