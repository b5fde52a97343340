/*
 * Integer result codes used in SDK callbacks; success is 0 and every failure code is negative.
 */
package com.tencent.tgclubsdk.api

object TgCode {
    const val SUCCESS = 0
    const val UNKNOWN = -1
    const val NOT_INIT = -2
    const val ERROR_PARAMS = -3
    const val APP_NOT_INSTALLED = -4
    const val ERROR_REFERRER = -5
    const val ERROR_RESPONSE = -6
    const val AUTH_FAILED = -11
    const val USER_CANCEL = -12
}
