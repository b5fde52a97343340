/*
 * Writes SDK log lines to logcat when consoleEnabled is set, and always queues them for a text
 * file in the app's external Documents directory. File writes run as coroutines in logScope.
 * getLogFile finds the file and caches it, keeping one backup when the file grows past the size
 * limit. The file path depends on SdkConfig.application, so writes made before init fail with
 * IOException and are reported to logcat only.
 */
package sdk.tgclub.util

import android.os.Environment
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sdk.tgclub.impl.SdkConfig

object TgLogger {
    private const val LOG_TAG = "TgSdkLog"
    private const val SDK_TAG = "TgSDK==>"
    // Maximum file size in bytes (1MB)
    private const val MAX_FILE_SIZE = 1048576

    /**
     * Messages below this Log priority are dropped; the default VERBOSE is the lowest, so every
     * level passes.
     */
    internal var logLevel : Int = Log.VERBOSE
    /**
     * Once set, getLogFile returns this at once, so the size check and rotation happen only on the
     * first write in the process.
     */
    internal var logFile: File? = null
    internal var consoleEnabled: Boolean = false

    // 标记是否需要添加头部信息
    @Volatile
    private var needsHeader = true

    /**
     * SupervisorJob keeps one failed write from cancelling the scope for later writes.
     */
    internal var logScope : CoroutineScope? = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private fun formatTimestamp(): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return dateFormat.format(Date())
    }

    /**
     * Synchronized so that concurrent write coroutines do not rotate or create the file twice.
     */
    @Synchronized
    @Throws(IOException::class)
    private fun getLogFile(): File {
        // 如果已存在日志文件引用,直接返回
        if (logFile!= null) return logFile!!

        val baseDir = SdkConfig.application?.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        if (baseDir == null) {
            Log.e(LOG_TAG, "baseDir is null, application:${SdkConfig.application}")
            throw IOException("baseDir is null")
        }
        val logDir = File(baseDir, "com.tencent.tgclub/")
        if(!logDir.exists()) logDir.mkdirs()
        val currentFile = File(logDir, "tencent_tgclub_sdk_log.txt")

        if(currentFile.exists()) {
            // 检查当前文件大小
            // 最多保存2个日志文件
            if (currentFile.length() > MAX_FILE_SIZE) {
                val oldFilePath = currentFile.path
                val bakFilePath = oldFilePath.replace("tencent_tgclub_sdk_log.txt", "tencent_tgclub_sdk_log_bak.txt")
                // 将当前文件重命名为备份文件,覆盖旧的备份
                val bakFile = File(bakFilePath)
                if (bakFile.exists()) bakFile.delete()
                currentFile.renameTo(bakFile)
                val newFile = File(oldFilePath)
                newFile.createNewFile()
                return newFile
            }
        } else {
            // 如果当前文件不存在,创建新文件
            currentFile.createNewFile()
        }
        return currentFile
    }

    fun log(level: Int, tag: String, msg: String) {
        if(level >= logLevel) {
            val logcatTag = "$SDK_TAG$tag"
            // 同时写入Logcat
            if(consoleEnabled) {
                when(level) {
                    Log.DEBUG -> Log.d(logcatTag, msg)
                    Log.INFO -> Log.i(logcatTag, msg)
                    Log.WARN -> Log.w(logcatTag, msg)
                    Log.ERROR -> Log.e(logcatTag, msg)
                    else -> Log.v(logcatTag, msg)
                }
            }
            // 写入文件
            // Writes run later on the IO pool, so log returns first, and lines from separate
            // calls are not guaranteed to keep their order.
            logScope?.launch {
                try {
                    writeLog(level, tag, msg)
                } catch (e: Exception) {
                    Log.e(LOG_TAG, "Error writing log to file", e)
                }
            }
        }
    }

    /**
     * Opens the file in append mode and closes it after each line, so no writer stays open between
     * calls.
     */
    private suspend fun writeLog(level: Int, tag: String, msg: String) = withContext(Dispatchers.IO){
        // 初始化文件
        val currentFile = getLogFile()
        logFile = currentFile

        val writer = BufferedWriter(FileWriter(currentFile, true))
        // The header is written once per process, before the first line that reaches the file.
        if(needsHeader) {
            // 首次写入日志的时候添加头部信息
            needsHeader = false
            // 添加头部标记
            writer.append("=========== tencent_tgclub_sdk start ${formatTimestamp()} =========")
                .append("\n")
        }
        // Produces lines like "<timestamp> W/TgSdkLog: reset"; unknown levels are marked "V".
        writer.append(formatTimestamp())
            .append(" ${when (level) { Log.DEBUG -> "D"; Log.INFO -> "I"; Log.WARN -> "W"; Log.ERROR -> "E"; else -> "V" }}/$tag: $msg")
            .append("\n")
        writer.flush()
        writer.close()
    }

    fun info(tag: String, msg: String) {
        log(Log.INFO, tag, msg)
    }

    fun warn(tag: String, msg: String) {
        log(Log.WARN, tag, msg)
    }

    fun error(tag: String, msg: String) {
        log(Log.ERROR, tag, msg)
    }

    /**
     * 拉起时 重置
     */
    fun reset() {
        if(logScope == null) logScope =
                CoroutineScope(Dispatchers.IO + SupervisorJob())
        warn(LOG_TAG, "reset")
    }
}
