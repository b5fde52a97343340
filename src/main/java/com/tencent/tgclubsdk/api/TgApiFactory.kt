/*
 * Builds a TgApiImpl from a context and appId; if either is null it logs an error and returns
 * null, so callers must handle a null TgApi.
 */
package com.tencent.tgclubsdk.api

import android.content.Context
import sdk.tgclub.impl.TgApiImpl
import sdk.tgclub.util.TgLogger

/**
 * SDK工厂
 */
class TgApiFactory {
    companion object {
        private const val tag = "TgApiFactory"

        fun createTgAPI(context: Context?, appId: String?): TgApi? {
            if (context == null) {
                TgLogger.error(tag, "context is null")
                return null
            }
            if (appId == null) {
                TgLogger.error(tag, "appId is null")
                return null
            }
            return TgApiImpl(context, appId)
        }
    }
}
