/*
 * An authorization result with code and type; toString prints only the code, leaving out type even
 * when it is set.
 */
package com.tencent.tgclubsdk.api

/**
 * 授权结果的回调
 */
class TgResp {
    var code: String? = null
    var type: Int? = null
    override fun toString(): String {
        val params: MutableMap<String, Any> = LinkedHashMap()
        code?.let { params["code"] = it }
        return params.toString()
    }
}
