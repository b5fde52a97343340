/*
 * Declares the SDK entry points: init with an Application and optional handler, opening a page or
 * sending a TgReq for a TgResult, an install check and the version.
 */
package com.tencent.tgclubsdk.api

import android.app.Application

/**
 * API接口
 */
interface TgApi {
    /**
     * 初始化
     */
    fun init(application: Application, handler: TgHandler? = null, isDebug: Boolean = false, scheme: String)

    fun openXyPage(req: TgReq, url: String): TgResult

    /**
     * 发送请求
     */
    fun sendReq(req: TgReq): TgResult

    /**
     * 是否已安装tgclub
     */
    fun isTgAppInstalled(): Boolean

    /**
     * 获取版本
     */
    fun getSdkVersion(): String

}
