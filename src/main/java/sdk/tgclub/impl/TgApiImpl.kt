/*
 * Implements TgApi on top of the shared SdkConfig object, which init fills with the application,
 * debug flag, scheme and handler. Both request methods go through sendRequest, which makes an id
 * from the current time and request type, then checks setup, the request type and whether the
 * target package is installed. If the package is missing, sendRequest opens a download page
 * instead of running the request. sendReq opens an authorization page whose parameters are encoded
 * by ParamCodec and wrapped in the redirect scheme, while openXyPage opens the caller's URL as
 * given. Calls made before init return NOT_INIT, and any exception becomes UNKNOWN.
 */
package sdk.tgclub.impl

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.tencent.tgclubsdk.api.TgApi
import com.tencent.tgclubsdk.api.TgCode
import com.tencent.tgclubsdk.api.TgHandler
import com.tencent.tgclubsdk.api.TgReq
import com.tencent.tgclubsdk.api.TgResult
import sdk.tgclub.util.ParamCodec
import sdk.tgclub.util.TgLogger

internal class TgApiImpl(
        private val context: Context,
        private val appId: String,) : TgApi {
    private val logTag = "TgApiImpl"
    private val redirectScheme = "tgclub://redirect"

    override fun init(application: Application, handler: TgHandler?, isDebug: Boolean, scheme: String) {
        SdkConfig.application = application
        SdkConfig.isDebug = isDebug
        SdkConfig.scheme = scheme
        // One handler slot keyed by package name; each init overwrites it, and null is stored as
        // given.
        SdkConfig.handlers["com.tencent.tgclub"] = handler
        TgLogger.info(logTag, "init sdkVersion:${getSdkVersion()}," +
                " appId:$appId," +
                " handler:$handler")
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets startActivity work from a Context that is not an Activity.
     */
    override fun openXyPage(req: TgReq, url : String) = sendRequest(req) { uniqueId ->
        // 跳转apk浏览xy拉起页面
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        TgLogger.info(logTag, "open tgclub app, uniqueId:$uniqueId, url:$url")
        // SUCCESS only means startActivity returned; an ActivityNotFoundException is caught in
        // sendRequest and reported as UNKNOWN.
        TgResult(uniqueId, TgCode.SUCCESS)
    }

    override fun sendReq(req: TgReq) = sendRequest(req) { uniqueId ->
        // 构造授权url
        val jumpUrl = buildAuthUrl(uniqueId)
        // 跳转浏览授权页面拉起信跃
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(jumpUrl)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        TgLogger.info(logTag, "open tgclub app, uniqueId:$uniqueId")
        TgResult(uniqueId, TgCode.SUCCESS)
    }

    override fun getSdkVersion() = "1.0.3"
    override fun isTgAppInstalled() = try {
        // getPackageInfo throws NameNotFoundException for an absent package, so the catch is the
        // usual "not installed" path.
        context.packageManager.getPackageInfo("com.tencent.tgclub", 0) != null
    } catch (e: Exception) {
        TgLogger.error(logTag, "isTgAppInstalled error: $e")
        false
    }

    private fun getBundleId(): String = try {
        context.packageName
    } catch (e: Exception) {
        TgLogger.warn(logTag, "getBundleId error: $e")
        ""
    }

    private fun isConfigured() : Boolean {
        // The handler is not checked, so a null handler still counts as configured.
        return SdkConfig.application != null && !SdkConfig.scheme.isNullOrBlank()
    }

    /**
     * Result has the shape redirectScheme?url=X, where X is "authPage?param=" plus the encoded
     * map; Uri.encode escapes X's ':', '/', '?' and '=' so the whole auth URL travels as one query
     * value.
     */
    private fun buildAuthUrl(uniqueId: String) : String {
        val authUrl = if(SdkConfig.isDebug) {
            "https://xinyue.qq.com/dev/XYTeam/static-page/appAuth/index.html"
        } else {
            "https://xinyue.qq.com/act/a20230103joyclub/public/appAuth/index.html"
        }
        // 构造授权参数
        val prefix = StringBuffer(authUrl)
        val paramMap = mutableMapOf(
            "appId" to appId, // create by xy
            "uniqueId" to uniqueId, // 用户唯一标志
            "bundleId" to getBundleId(), // 宿主apk包名
            "redirectUrl" to SdkConfig.scheme + "://auth" // 授权重定向地址
        )
        prefix.append("?param=")
            .append(ParamCodec.encodeParams(paramMap))
        // 授权路径跳转地址是：scheme://redirect?url={xyUrl}
        return redirectScheme + "?url=" + Uri.encode(prefix.toString())
    }

    private fun sendRequest(req: TgReq?, function: (uniqueId: String) -> TgResult): TgResult {
        // Recreates the logging scope if it was cleared, so this request's log lines can be
        // written.
        TgLogger.reset()
        // Built before any check so every result carries it; time 123 with type 2 gives
        // "123_type2", and two calls in the same millisecond with the same type share an id.
        var uniqueId: String = System.currentTimeMillis().toString()
        req?.type?.let {
            uniqueId += "_type" + it
        }
        try {
            // Setup is checked first, so an uninitialized SDK returns NOT_INIT even for a null
            // request.
            if(!isConfigured()) {
                return TgResult(uniqueId, TgCode.NOT_INIT)
            }
            if(req?.type == null) {
                TgLogger.error(logTag, "checkReqValid failed, req:$req")
                return TgResult(uniqueId, TgCode.ERROR_PARAMS)
            }
            // The request action never runs here; the caller gets APP_NOT_INSTALLED after the
            // download page is opened.
            if(!isTgAppInstalled()) {
                val paramMap = mapOf(
                    "platSource" to "2",
                    "bundleId" to getBundleId(),
                )
                val downloadUrl = "${
                    if (SdkConfig.isDebug) {
                        "https://xinyue.qq.com/dev/XYTeam/static-page/download/index.html"
                    } else {
                        "https://xinyue.qq.com/act/a20230103joyclub/public/download/index.html"
                    }
                }?param=" + ParamCodec.encodeParams(paramMap)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                TgLogger.info(logTag, "not install tgclub app.")
                return TgResult(uniqueId, TgCode.APP_NOT_INSTALLED)
            }
            // Exceptions thrown by the action, such as a failed startActivity, fall to the catch
            // below.
            return function(uniqueId)
        } catch (e: Exception) {
            TgLogger.error(logTag, "sendResp error: $e")
            return TgResult(uniqueId, TgCode.UNKNOWN)
        }
    }
}
