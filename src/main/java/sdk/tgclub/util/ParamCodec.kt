/*
 * Packs a map into "k=v&k=v" text, Base64-encodes it without line breaks and then reorders the
 * characters. The reordering moves the 7 characters that come just before the last two to the
 * front. decodeParams reverses this and splits the text back into a map.
 */
package sdk.tgclub.util

import android.util.Base64
import android.util.Log

object ParamCodec {
    /**
     * Values are written with toString and nothing is escaped; pairs follow the map's iteration
     * order.
     */
    fun encodeParams(paramMap: Map<String, Any>): String {
        val paramStr = StringBuffer()
        for((k, v) in paramMap){
            if(paramStr.isNotEmpty()) paramStr.append("&")
            paramStr.append(k).append("=").append(v)
        }
        val paramBase64 = Base64.encodeToString(paramStr.toString().toByteArray(), Base64.NO_WRAP)
        // 将倒数第9到倒数第2位字符移到最前
        val encodeParam = "" + paramBase64.subSequence(paramBase64.length - 9, paramBase64.length - 2) +
                paramBase64.subSequence(0, paramBase64.length - 9) +
                paramBase64.subSequence(paramBase64.length - 2, paramBase64.length)
        TgLogger.log(Log.DEBUG, "Security", "encodeParam:$encodeParam")
        return encodeParam
    }


    fun decodeParams(param : String?) : Map<String, String>? {
        if(param.isNullOrBlank()) return null
        // Reverses the move: "DEFGHIJABCKL" becomes "ABC" + "DEFGHIJ" + "KL", which is
        // "ABCDEFGHIJKL".
        val decodeParam = "" +
                param.subSequence(7, param.length - 2) +
                param.subSequence(0, 7) +
                param.subSequence(param.length - 2, param.length)
        val paramStr = String(Base64.decode(decodeParam, Base64.NO_WRAP))
        val paramMap = mutableMapOf<String, String>()
        paramStr.split("&").forEach { s ->
            val paramItem = s.split("=")
            // An item that does not split into exactly two parts, such as a value containing '=',
            // is dropped.
            if(paramItem.size == 2) paramMap[paramItem[0]] = paramItem[1]
        }
        return paramMap
    }
}
