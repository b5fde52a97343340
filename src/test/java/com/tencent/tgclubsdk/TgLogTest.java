/*
 * Tests the auth SDK's file log, whose writes run on coroutines of the logger's logScope, off the
 * calling thread. Every check therefore goes through awaitLog, which polls the file until the
 * expected text appears. The logger keeps static state (the current file, whether a header is due,
 * and the application in SdkConfig), and the tests reset it by reflection to imitate a fresh
 * process or logging before init. Level filtering, the logcat switch, rotation past 1048576 bytes,
 * close and reset are each checked against the file's text.
 */
package com.tencent.tgclubsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.tencent.tgclubsdk.api.TgLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.sequences.SequencesKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import sdk.tgclub.impl.SdkConfig;
import sdk.tgclub.util.TgLogger;

/** Job 23: the SDK's log, written to a file off the caller's thread. */
@RunWith(RobolectricTestRunner.class)
public class TgLogTest {
    /** Waits for the file writes to reach text, and gives the whole log. */
    public static String awaitLog(String text) throws Exception {
        // Polls every 20 ms for up to 10 s, and fails through the assertion rather than hanging
        // once the deadline passes.
        long deadline = System.currentTimeMillis() + 10_000;
        File file = TgLog.INSTANCE.getLogFile();
        // The file may not exist yet, because the first write happens asynchronously.
        while (!file.exists() || !Files.readString(file.toPath()).contains(text)) {
            assertTrue("not in the log: " + text, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        return Files.readString(file.toPath());
    }

    @Test
    public void levelFilterAndLogcatSwitch() throws Exception {
        // With level WARN, info is dropped. The second argument also sends lines to logcat, where
        // the tag gets the TgSDK==> prefix.
        TgLog.INSTANCE.setLogLevel(TgLog.WARN, true);
        TgLogger.INSTANCE.info("T", "info-below-level");
        TgLogger.INSTANCE.warn("T", "warn-to-logcat");
        assertFalse(awaitLog("W/T: warn-to-logcat").contains("info-below-level"));
        TgLog.INSTANCE.setLogLevel(TgLog.VERBOSE, false);
        TgLogger.INSTANCE.error("T", "error-file-only");
        awaitLog("E/T: error-file-only");
        // The second setLogLevel turned logcat off, so only the warn line reached it, even though
        // the error still reached the file.
        assertEquals(1, ShadowLog.getLogsForTag("TgSDK==>T").size());
        assertEquals("warn-to-logcat", ShadowLog.getLogsForTag("TgSDK==>T").get(0).msg);
    }

    @Test
    public void fileUnderDocumentsStartsWithHeaderAndRotatesPastOneMegabyte() throws Exception {
        // The log lives in a com.tencent.tgclub folder under the app's external Documents
        // directory.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "com.tencent.tgclub");
        TgLogger.INSTANCE.warn("T", "settled");
        awaitLog("settled");
        // a new process, which finds the last run's log past 1 MB
        ReflectionHelpers.setStaticField(TgLogger.class, "logFile", null);
        ReflectionHelpers.setStaticField(TgLogger.class, "needsHeader", true);
        assertEquals(new File(dir, "tencent_tgclub_sdk_log.txt"), TgLog.INSTANCE.getLogFile());
        dir.mkdirs();
        // 1048577 is 1048576 + 1, one byte past 1 MB, so the next write moves this file to the
        // backup name and starts a new file with the header.
        Files.write(TgLog.INSTANCE.getLogFile().toPath(), new byte[1048577]);
        TgLogger.INSTANCE.warn("T", "after-rotation");
        String log = awaitLog("after-rotation");
        assertTrue(log, log.startsWith("=========== tencent_tgclub_sdk start "));
        assertEquals(new File(dir, "tencent_tgclub_sdk_log_bak.txt"), TgLog.INSTANCE.getLogBakFile());
        // The backup keeps exactly the bytes written above, showing the old file was moved, not
        // truncated.
        assertEquals(1048577, TgLog.INSTANCE.getLogBakFile().length());
    }

    @Test
    public void logBeforeInitCrashesNoThread() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Captures throwables escaping any thread, including the logger's, while the application
        // is null; the finally block puts the previous handler and application back.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        Application application = SdkConfig.INSTANCE.getApplication();
        try {
            ReflectionHelpers.setStaticField(TgLogger.class, "logFile", null);
            SdkConfig.INSTANCE.setApplication(null);
            TgLogger.INSTANCE.error("T", "before-init");
            // logScope is a private static field; the loop waits until its job has no children
            // left, that is, until the pending write has finished.
            CoroutineScope scope = ReflectionHelpers.getStaticField(TgLogger.class, "logScope");
            Job job = JobKt.getJob(scope.getCoroutineContext());
            while (SequencesKt.count(job.getChildren()) > 0) {
                Thread.sleep(20);
            }
            // Logging with no application and no cached file must not let an exception escape a
            // logging thread.
            assertEquals(List.of(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
            SdkConfig.INSTANCE.setApplication(application);
        }
    }

    @Test
    public void closeStopsFileWritesUntilReset() throws Exception {
        // Writes made while the log is closed never reach the file. reset resumes writing and logs
        // a reset warning under the TgSdkLog tag before later lines.
        TgLog.INSTANCE.close();
        TgLogger.INSTANCE.error("T", "while-closed");
        TgLog.INSTANCE.reset();
        TgLogger.INSTANCE.error("T", "after-reset");
        awaitLog("W/TgSdkLog: reset");
        assertFalse(awaitLog("E/T: after-reset").contains("while-closed"));
    }
}
