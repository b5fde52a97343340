/*
 * Wraps TgLogger and SdkConfig: it sets the log level and logcat output, finds the main and backup
 * log files under the app's external Documents directory, and stops or resets logging. Both file
 * getters return null when no application is set or that directory is unavailable.
 */
package com.tencent.tgclubsdk.api

import android.os.Environment
import android.util.Log
import java.io.File
import kotlinx.coroutines.cancel
import sdk.tgclub.impl.SdkConfig
import sdk.tgclub.util.TgLogger

object TgLog {
    const val VERBOSE = Log.VERBOSE
    const val DEBUG = Log.DEBUG
    const val INFO = Log.INFO
    const val WARN = Log.WARN
    const val ERROR = Log.ERROR
    fun setLogLevel(level: Int, useLogcat: Boolean) {
        TgLogger.logLevel = level
        TgLogger.consoleEnabled = useLogcat
    }

    fun getLogFile(): File? {
        // A logFile already set on TgLogger wins; the path is built only otherwise.
        return TgLogger.logFile ?: SdkConfig.application?.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)?.let {
            File(it, "com.tencent.tgclub/tencent_tgclub_sdk_log.txt")
        } ?: run {
            Log.e("TgSdkLog", "getLogFile baseDir is null, application:${SdkConfig.application}")
            null
        }
    }

    fun getLogBakFile(): File? {
        return SdkConfig.application?.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)?.let {
            File(it, "com.tencent.tgclub/tencent_tgclub_sdk_log_bak.txt")
        } ?: run {
            Log.e("TgSdkLog", "getLogBakFile baseDir is null, application:${SdkConfig.application}")
            null
        }
    }

    fun close() {
        // The close warning is logged before the scope is cancelled and cleared.
        TgLogger.warn("TgSdkLog", "close")
        TgLogger.logScope?.cancel()
        TgLogger.logScope = null
    }

    fun reset() {
        TgLogger.reset()
    }
}
