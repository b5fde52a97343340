/*
 * Process-wide settings written by TgApiImpl.init and read by request handling and file logging.
 */
package sdk.tgclub.impl

import android.app.Application
import com.tencent.tgclubsdk.api.TgHandler

internal object SdkConfig {
    var application : Application? = null
    var isDebug : Boolean = false
    var scheme: String? = null
    val handlers = mutableMapOf<String, TgHandler?>()
}
