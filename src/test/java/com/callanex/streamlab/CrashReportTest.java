/*
 * Follows a crash from the uncaught-exception handler to the next start. CrashReporter writes
 * last-java-crash.txt and still calls the previous handler. At the next start AppInitializer
 * decides whether an unseen record of the last 24 hours exists; one that does suspends autoplay,
 * shows a toast and is readable and copyable in settings. nextStart imitates a new process by
 * clearing AppInitializer's static flags and can write a record with a chosen time. A last test
 * fixes UrlUtil's labels for exit reason codes.
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ClipboardManager;
import android.content.Context;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public final class CrashReportTest {

    /** A new process: the exit records are read again at the next start. */
    private static void nextStart(long crashTime) throws Exception {
        // Both flags are static and outlive a start within one JVM. Clearing them makes
        // checkPreviousExit read the records again.
        AppInitializer.exitRecordChecked = false;
        AppInitializer.recentExitFound = false;
        // A crashTime of 0 leaves whatever record is already on disk.
        if (crashTime != 0) {
            // The first line is the crash time in milliseconds, which decides whether the record
            // counts as recent.
            Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "last-java-crash.txt").toPath(),
                    (crashTime + "\nStreamLab 1.0.116 / Java异常\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void crashRecordedByTheHandlerIsShownAndCopiedAtTheNextStart() throws Exception {
        boolean[] passedOn = {false};
        new CrashReporter(RuntimeEnvironment.getApplication(), (t, e) -> passedOn[0] = true)
                .uncaughtException(Thread.currentThread(), new IllegalStateException("token=secret", new java.io.IOException()));
        assertTrue(passedOn[0]); // the previous handler still runs
        String record = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "last-java-crash.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(record.matches("(?s)\\d+\nStreamLab 1\\.0\\.116 / Java异常\n异常：java\\.lang\\.IllegalStateException\n.*原因：java\\.io\\.IOException\n.*"));
        assertFalse(record.contains("secret"));

        // Passing 0 keeps the record the handler just wrote.
        nextStart(0);
        MainActivity a = Ui.launch();
        assertTrue(a.crashRecovered); // autoplay is suspended
        assertTrue(ShadowToast.showedToast("检测到上次异常退出，本次暂停自动播放；可在设置 → 诊断与关于 → 上次退出记录查看。"));
        Ui.tap(a.getWindow().getDecorView(), "设置");
        Ui.tap(a.controller.rootLayout, "诊断与关于");
        Ui.tap(a.controller.rootLayout, "上次退出记录");
        AlertDialog page = (AlertDialog) Ui.top();
        assertTrue(Ui.texts(page.getWindow().getDecorView()).contains("java.lang.IllegalStateException"));
        page.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle(100);
        CharSequence copied = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText();
        assertTrue(copied.toString().startsWith("StreamLab 1.0.116 / 上次退出记录\n"));
        assertTrue(copied.toString().contains("java.lang.IllegalStateException"));
    }

    @Test
    public void onlyAnUnseenRecordOfTheLast24HoursCountsAsRecent() throws Exception {
        MainActivity a = Ui.launch();
        long now = System.currentTimeMillis();
        // A record 23 hours old counts, one 25 hours old does not, and one a minute in the future
        // does not either. seen is reset before each case so that only the age decides.
        long[][] cases = {{now - 23 * 3600_000L, 1}, {now - 25 * 3600_000L, 0}, {now + 60_000L, 0}};
        for (long[] c : cases) {
            a.getSharedPreferences("streamlab-exit-records", 0).edit().putLong("seen", 0).commit();
            nextStart(c[0]);
            AppInitializer.checkPreviousExit(a);
            assertEquals(c[1] == 1, AppInitializer.recentExitFound);
        }
        // The start that read a record marks it seen.
        nextStart(now - 60_000L);
        AppInitializer.checkPreviousExit(a);
        nextStart(0);
        AppInitializer.checkPreviousExit(a);
        assertFalse(AppInitializer.recentExitFound);
    }

    @Test
    public void exitReasonTexts() {
        assertEquals("Java未捕获异常", UrlUtil.exitReasonText(ApplicationExitInfo.REASON_CRASH));
        assertEquals("原生代码崩溃", UrlUtil.exitReasonText(ApplicationExitInfo.REASON_CRASH_NATIVE));
        assertEquals("应用无响应（ANR）", UrlUtil.exitReasonText(ApplicationExitInfo.REASON_ANR));
        assertEquals("系统因内存压力结束进程", UrlUtil.exitReasonText(ApplicationExitInfo.REASON_LOW_MEMORY));
        // 16 has its own label, and an unknown code such as 99 falls back to a generic text that
        // includes the number.
        assertEquals("应用更新时结束进程", UrlUtil.exitReasonText(16));
        assertEquals("其他退出（代码 99）", UrlUtil.exitReasonText(99));
    }
}
