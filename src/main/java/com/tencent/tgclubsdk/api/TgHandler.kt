/*
 * TgAuthActivity sets uniqueId first, then calls at most one callback.
 */
package com.tencent.tgclubsdk.api

/**
 * 开放回调对象
 */
abstract class TgHandler {
    var uniqueId: String? = null
    abstract fun onResp(resp: TgResp)
    abstract fun onError(type: Int?, code: Int, msg: String?)
    abstract fun onCancel(type: Int?)
}
