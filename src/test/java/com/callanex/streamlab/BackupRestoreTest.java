/*
 * Drives backup and restore from the settings rows. It exports with an empty password and with a
 * password, then changes the app's state. Four bad imports must each show their message and leave
 * the state unchanged. A correct import shows a preview, and confirming it recreates the activity
 * with the exported preferences, channel file and playlist source.
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.BooleanSupplier;
import androidx.test.platform.app.InstrumentationRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * "备份与还原" as the settings page runs it: export with and without a password to a document the
 * picker returns, refused imports that change nothing, then a restore of the exported state.
 */
@RunWith(RobolectricTestRunner.class)
public final class BackupRestoreTest {
    /**
     * The activity from the first launch. run reads it, and the restore check waits for the
     * controller to hand out a different one.
     */
    MainActivity a;

    /**
     * Sleeping 20 ms of real time lets worker threads progress, and each pass advances the main
     * looper 50 ms. The wait fails after 30 s of wall-clock time.
     */
    static void idleUntil(BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Depth-first search that returns the first EditText found, or null when the tree has none.
     */
    static EditText findInput(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findInput(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs a settings row, answers the document picker with file, and types password if asked. */
    AlertDialog run(int row, int request, File file, String password) throws Exception {
        // The dialog from before the row runs, so a password prompt is recognised only once a
        // newer dialog appears.
        AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        new SettingsRowRunnable(a.controller, row).run();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(request, picker.requestCode);
        // The document the user picks; Robolectric writes a file Uri only through a registered stream.
        shadowOf(a.getContentResolver()).registerOutputStreamSupplier(Uri.fromFile(file), () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        if (password != null) {
            // Waits for a new dialog that also holds an input field, so a message-only dialog is
            // not mistaken for the prompt.
            idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                    && findInput(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()) != null);
            AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            findInput(ask.getWindow().getDecorView()).setText(password);
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // A one-element array, because the lambda can only capture effectively final variables.
        AlertDialog[] shown = {null};
        idleUntil(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing() && shadowOf(d).getMessage() != null && shadowOf(d).getMessage().length() > 0) shown[0] = d;
            return shown[0] != null;
        });
        return shown[0];
    }

    @Test
    public void exportThenImportRestoresAndBadFilesChangeNothing() throws Exception {
        // Four seconds of looper time after setup gets past the three-second splash.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        File dir = Files.createTempDirectory("slbackup").toFile();
        // A phone user is in touch mode, and the recreated window starts in it too.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // commit writes synchronously, so the export below sees theme 5, one favourite, the hidden
        // group 音乐 and the playlist URL.
        a.prefs.edit().putInt("ui_theme", 5).putStringSet("favorites", new HashSet<>(Arrays.asList("http://a.test/1")))
                .putStringSet("home_hidden_groups", Collections.singleton("音乐")).putString("playlist_url", "http://a.test/list.m3u").commit();
        // Three channels in two groups; the restore check later expects all three in this order.
        a.setChannels(Arrays.asList(new ChannelInfo("新闻台", "http://a.test/1", "", "", "新闻", ""), new ChannelInfo("财经台", "http://a.test/2", "", "", "新闻", ""),
                new ChannelInfo("音乐台", "http://a.test/3", "", "", "音乐", "")), false);
        a.applyPlaylistHeader("#EXTM3U\n#EXTINF:-1,新闻台\nhttp://a.test/1\n", "http://a.test/list.m3u");
        // The exported channels.json bytes, kept for a byte-for-byte comparison after the restore.
        byte[] channels = Files.readAllBytes(new File(a.getFilesDir(), "channels.json").toPath());

        File plain = new File(dir, "plain.slbackup");
        File locked = new File(dir, "locked.slbackup");
        assertEquals("已写入所选文件，可在其他设备的StreamLab中还原。", shadowOf(run(18, 31, plain, "")).getMessage().toString());
        run(18, 31, locked, "secret1");
        assertTrue(BackupFormat.isEncrypted(Files.readAllBytes(locked.toPath())));
        assertTrue(!BackupFormat.isEncrypted(Files.readAllBytes(plain.toPath())));

        // The state changes after the export.
        a.prefs.edit().putInt("ui_theme", 7).remove("favorites").commit();
        // After this, channels.json holds "[]", the value checked once the refused imports are
        // done.
        a.setChannels(Collections.emptyList(), false);
        a.applyPlaylistHeader("#EXTM3U\n", "http://b.test/other.m3u");

        byte[] damaged = Files.readAllBytes(plain.toPath());
        // Flipping the lowest bit of the last byte damages the payload while the header stays
        // readable.
        damaged[damaged.length - 1] ^= 1;
        File broken = new File(dir, "broken.slbackup");
        Files.write(broken.toPath(), damaged);
        File big = new File(dir, "big.slbackup");
        // 33 × 1024 × 1024 + 1 = 34,603,009 zero bytes, one byte over 33 MiB.
        Files.write(big.toPath(), new byte[33 * 1024 * 1024 + 1]);
        File other = new File(dir, "other.slbackup");
        // A plain M3U playlist saved under the backup extension.
        Files.write(other.toPath(), "#EXTM3U\n#EXTINF:-1,新闻台\nhttp://a.test/1\n".getBytes(StandardCharsets.UTF_8));
        String refused = "密码不正确、文件损坏或备份格式不受支持。现有数据未修改。";
        // Row 19 imports with request code 32. A wrong password and a damaged file share one
        // refusal message.
        assertEquals(refused, shadowOf(run(19, 32, locked, "wrongpw")).getMessage().toString());
        assertEquals(refused, shadowOf(run(19, 32, broken, null)).getMessage().toString());
        // The oversized file and the foreign file are reported as a read failure naming
        // IOException, not with the refusal text.
        assertEquals("备份读取失败：IOException", shadowOf(run(19, 32, big, null)).getMessage().toString());
        assertEquals("备份读取失败：IOException", shadowOf(run(19, 32, other, null)).getMessage().toString());
        // Theme 7 and the "[]" channel file show that none of the four refused imports changed
        // anything.
        assertEquals(7, a.prefs.getInt("ui_theme", 0));
        assertEquals("[]", new String(Files.readAllBytes(new File(a.getFilesDir(), "channels.json").toPath()), StandardCharsets.UTF_8));

        // The right password shows the preview; confirming restores and recreates the screen.
        AlertDialog preview = run(19, 32, locked, "secret1");
        assertTrue(shadowOf(preview).getMessage().toString().startsWith("备份已校验"));
        preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming recreates the activity, so the test waits until the controller holds a new
        // instance.
        idleUntil(() -> controller.get() != a);
        assertEquals(5, a.prefs.getInt("ui_theme", 0));
        assertEquals(Collections.singleton("http://a.test/1"), a.prefs.getStringSet("favorites", null));
        // The restored channels.json must equal the exported bytes exactly.
        assertArrayEquals(channels, Files.readAllBytes(new File(a.getFilesDir(), "channels.json").toPath()));
        assertTrue(new String(Files.readAllBytes(new File(a.getFilesDir(), "playlist-source.m3u").toPath()), StandardCharsets.UTF_8).contains("新闻台"));
        // The recreated home screen lists the restored channels, with the favourite and the hidden group in force.
        MainActivity b = controller.get();
        // Waits until the adapter has all three items and the grid has laid out at least one child
        // view.
        idleUntil(() -> b.channelGrid.getCount() == 3 && b.channelGrid.getChildCount() > 0);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < b.channelGrid.getCount(); i++) shown.append(b.channelGrid.getItemAtPosition(i)).append(' ');
        // Each item's string form is followed by a space, so the expected text ends in one.
        assertEquals("新闻台 财经台 音乐台 ", shown.toString());
        assertTrue(b.favoriteIds.contains("http://a.test/1"));
        String groups = Ui.texts(b.groupColumn);
        // On failure the message shows the collected texts. 音乐 must be absent because it was a
        // hidden group at export.
        assertTrue(groups, groups.contains("新闻") && !groups.contains("音乐"));
    }
}
