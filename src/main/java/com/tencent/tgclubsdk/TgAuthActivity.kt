/*
 * Receives a deep-link intent, decodes its "param" query value into a map, checks which app sent
 * the intent, and reports the outcome to the TgHandler stored in SdkConfig.handlers under
 * "com.tencent.tgclub". onCreate handles the intent and then finishes at once. Results leave only
 * through the handler's onResp, onCancel or onError, and with no handler registered nothing is
 * reported.
 */
package com.tencent.tgclubsdk

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.tencent.tgclubsdk.api.TgCode
import com.tencent.tgclubsdk.api.TgHandler
import com.tencent.tgclubsdk.api.TgResp
import sdk.tgclub.impl.SdkConfig
import sdk.tgclub.util.ParamCodec
import sdk.tgclub.util.TgLogger

/**
 * 接收解析
 */
class TgAuthActivity : AppCompatActivity() {
    private val logTag = "TgAuthActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent()
        finish()
    }

    @SuppressLint("DiscouragedPrivateApi")
    fun handleIntent() {
        val handler: TgHandler? = SdkConfig.handlers["com.tencent.tgclub"]
        // Declared outside the try block so the catch can still report whatever type was parsed.
        var type: Int? = null
        try {
            TgLogger.info(logTag, "intent.dataString:" + intent.dataString)
            val uri = Uri.parse(intent.dataString)
            val param = uri.getQueryParameter("param")
            val options = ParamCodec.decodeParams(param)
            val uniqueId = options?.get("uniqueId")
            val code = options?.get("code")
            val ret = options?.get("ret")
            val isValid = ret == "0"
            // Set before any check, so the handler holds uniqueId even when an error or a cancel
            // follows.
            handler?.uniqueId = uniqueId

            //解析uniqueId中的type
            if (!uniqueId.isNullOrBlank() && uniqueId.contains("_type")) {
                // For "abc_type3_x", the segment "type3" gives 3; a later "type" segment
                // overwrites it, and a non-numeric rest gives null.
                for (segment in uniqueId.split("_")) {
                    if (segment.startsWith("type")) {
                        type = segment.replace("type", "").toIntOrNull()
                    }
                }
            }
            // Reads the private mReferrer field of Activity; if that throws, it falls back to the
            // host of referrer.
            val referrer: String? = try {
                val activityClass = Class.forName("android.app.Activity")
                val referrerField = activityClass.getDeclaredField("mReferrer")
                referrerField.isAccessible = true
                referrerField.get(this) as String?
            } catch (e: Exception) {
                TgLogger.warn(logTag, "reflectGetReferrer error:$e")
                this.referrer?.host
            }
            // Anything but an exact match, null included, reports ERROR_REFERRER before ret is
            // looked at.
            if (referrer != "com.tencent.tgclub") {
                TgLogger.error(logTag, "intent not from tgclub, from:" + referrer)
                handler?.onError(type, TgCode.ERROR_REFERRER, "intent not from tgclub")
                return
            }
            if (!isValid) {
                // Only the string "0" counts as success; "-12" becomes onCancel, and any other
                // value, including a missing ret, becomes AUTH_FAILED.
                if (ret == "-12") {
                    //返回了用户取消状态，识别为user cancel
                    TgLogger.error(logTag, "user cancel")
                    handler?.onCancel(type)
                } else {
                    TgLogger.error(logTag, "auth failed, js error ret: $ret")
                    handler?.onError(type, TgCode.AUTH_FAILED, "auth failed ret:$ret")
                }
                return
            }
            val tgResp = TgResp()
            tgResp.code = code
            tgResp.type = type
            TgLogger.info(logTag, "tgHandler onResp, handler:$handler")
            handler?.onResp(tgResp)
        } catch (e: Exception) {
            TgLogger.error(logTag, "handleIntent error:$e")
            handler?.onError(type, TgCode.ERROR_RESPONSE, "handle resp error:$e")
        }
    }
}
