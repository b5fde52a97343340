/*
 * A request with an optional type; toString lists type only when it is set.
 */
package com.tencent.tgclubsdk.api

class TgReq {
    var type: Int? = null
    override fun toString(): String {
        val params: MutableMap<String, Any> = LinkedHashMap()
        type?.let { params["type"] = it }
        return params.toString()
    }
}
