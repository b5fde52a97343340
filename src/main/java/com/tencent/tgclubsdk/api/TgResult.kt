package com.tencent.tgclubsdk.api

/**
 * 具体业务逻辑的结果码
 */
class TgResult(val uniqueId: String, val code: Int)
