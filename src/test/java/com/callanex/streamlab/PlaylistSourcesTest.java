/*
 * Drives MainActivity's playlist-source flows under Robolectric against a loopback HTTP server
 * that serves whatever bytes the files map holds for a request path and answers 404 for anything
 * else. Each test launches the activity, reaches the editor or source menu through real clicks on
 * views found by their visible text, then polls the main looper until the channel list or the
 * stored registry reaches the expected state. Tests change the files map mid-test to make later
 * fetches fail. Each test gets its own server on a fresh port, so base differs between tests. The
 * last test checks the source-validity and refresh-due rules directly, without any UI.
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Playlist sources: add by URL or file, edit, delete, update, single address. */
@RunWith(RobolectricTestRunner.class)
public final class PlaylistSourcesTest {
    /**
     * Three entries in two groups; the third URL is relative, so it resolves only when the
     * playlist has a base address: fetched over HTTP it becomes base + "/live/2.m3u8", read from a
     * local file it is dropped, which is why one test expects 3 channels and another 2.
     */
    static final String M3U = "#EXTM3U\n#EXTINF:-1 group-title=\"新闻\",CCTV-13\nhttp://s.test/13\n"
            + "#EXTINF:-1 group-title=\"体育\",CCTV-5\nhttp://s.test/5\n#EXTINF:-1 group-title=\"体育\",Sport 2\nlive/2.m3u8\n";
    /**
     * Concurrent because the server's handler thread reads it while the test thread puts and
     * removes bodies.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    HttpServer server;
    String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 tells the server there is no body, so a missing path gets an empty
            // 404 rather than a hung response.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Built after start() so getAddress() reports the port actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        files.put("/tv.m3u", M3U.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stop() {
        // Delay 0 stops at once, so no test has to wait for open exchanges to drain.
        server.stop(0);
    }

    /**
     * Starts through the package's launch intent, as the launcher would, and then advances the
     * main looper by 4 s of virtual time so delayed startup posts run before the test touches
     * views.
     */
    static MainActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return activity;
    }

    /**
     * Gives up after 20 s of wall time with a "timed out" failure. Each round advances the looper
     * by 100 ms of virtual time so delayed posts fire, then sleeps 20 ms of real time so
     * background fetch threads can finish and post their results.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Depth-first search that returns the first TextView, buttons included, whose whole text
     * equals the label; returns null when nothing matches.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Empty list tap -> source manager -> 添加播放列表: the opened editor. */
    static PlaylistEditorDialog openEditor(MainActivity activity) {
        // performClick runs the click listener whatever the view's visibility, so this also works
        // after channels have hidden the empty view. The positive button of the source manager
        // opens the editor, idle() lets it show, and the newest dialog is a BackDialog whose
        // target is the editor.
        activity.emptyView.performClick();
        ((android.app.AlertDialog) activity.optionsDialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (PlaylistEditorDialog) ((BackDialog) ShadowDialog.getLatestDialog()).target;
    }

    static void click(PlaylistEditorDialog editor, String label) {
        // A missing label makes find return null and the call throw, which fails the test at the
        // step that named it.
        find(editor.dialog.getWindow().getDecorView(), label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts stored sources in the registry, not loaded channels.
     */
    int playlistCount(MainActivity activity) {
        return activity.playlistStore.loadRegistry().playlistSources().size();
    }

    @Test
    public void addByUrlListsChannelsByGroupAndRefusesTheSameUrlAgain() throws Exception {
        MainActivity activity = launch();
        PlaylistEditorDialog editor = openEditor(activity);
        editor.nameField.setText("我的电视");
        editor.urlField.setText(base + "/tv.m3u");
        click(editor, "保存");
        // Loading runs off the main thread, so the test waits for all three entries before
        // checking the adapter and the empty view.
        waitFor(() -> activity.channels.size() == 3);
        assertEquals(3, activity.channelAdapter.getCount());
        assertEquals(View.GONE, activity.emptyView.getVisibility());
        // The final URL is the base of relative entries; the groups appear in the group column.
        assertEquals(base + "/live/2.m3u8", activity.channels.get(2).url);
        assertTrue(find(activity.groupColumn, "新闻") != null && find(activity.groupColumn, "体育") != null);
        // The cache file is keyed by the playlist URL.
        assertTrue(PlaylistUtils.getPlaylistCacheFile(activity, base + "/tv.m3u").exists());
        int sources = playlistCount(activity);

        PlaylistEditorDialog again = openEditor(activity);
        again.urlField.setText(base + "/tv.m3u");
        click(again, "保存");
        // A second source with the same URL is refused with an error on the URL field; the dialog
        // stays open and the registry count is unchanged.
        assertEquals("该播放列表已经存在，请编辑原列表", String.valueOf(again.urlField.getError()));
        assertTrue(again.dialog.isShowing());
        assertEquals(sources, playlistCount(activity));
    }

    /** Oversized (8 MiB + 1), empty and unreachable updates each keep the list loaded before. */
    @Test
    public void failedUpdatesKeepTheOldList() throws Exception {
        MainActivity activity = launch();
        // Registered straight into the store and activated with useSource, so the editor plays no
        // part in this test.
        SourceEntry source = new SourceEntry("playlist", base + "/tv.m3u", "tv");
        activity.playlistStore.addSource(source.kind, source.label, source.detail);
        activity.useSource(source);
        waitFor(() -> activity.channels.size() == 3);
        // Second argument 1 opens the playlist options; the last test opens the same class with 0
        // for the EPG store.
        PlaylistSourceStore options = new PlaylistSourceStore(activity, 1);
        // 8 * 1024 * 1024 + 1 = 8,388,609 bytes, one byte over the cap tested below.
        byte[] huge = new byte[8 * 1024 * 1024 + 1];
        java.util.Arrays.fill(huge, (byte) '#');
        // Three failures in turn: a body over the cap, a header with no entries, and a 404 once
        // the path is removed.
        for (byte[] body : new byte[][]{huge, "#EXTM3U\n".getBytes(StandardCharsets.UTF_8), null}) {
            if (body == null) files.remove("/tv.m3u");
            else files.put("/tv.m3u", body);
            // Clears the status before each attempt so the wait below sees this attempt's result
            // rather than the previous one's identical message.
            options.recordAttempt(source.label, "", false);
            activity.useSource(source);
            waitFor(() -> options.getSourceOptions(source.label).optString("status").equals("更新失败，保留上次可用列表"));
            assertEquals(3, activity.channels.size());
        }
        // Runs after the three failed updates and before the direct check of the cap.
        activity.dataSourceFactory.dismiss();
        // The cap itself: exactly 8 MiB passes.
        assertEquals(8L * 1024 * 1024, PlaylistUtils.copyStreamWithProgress(new ByteArrayInputStream(new byte[8 * 1024 * 1024]),
                new java.io.ByteArrayOutputStream(), 8388608L, -1L, () -> false, new NoOpListener()));
    }

    /** Editing renames in place; deleting the active source clears its channels, options and cache. */
    @Test
    public void editAndDeleteFromTheSourceMenu() throws Exception {
        MainActivity activity = launch();
        SourceEntry source = new SourceEntry("playlist", base + "/tv.m3u", "tv");
        activity.playlistStore.addSource(source.kind, source.label, source.detail);
        activity.useSource(source);
        waitFor(() -> activity.channels.size() == 3);
        activity.showSourceDialog();
        // The row text is a check mark for the active source, its display name, a newline and the
        // stored status text, so it must be built exactly like this to be found.
        View row = find(activity.optionsLayout, "✓ tv\n" + new PlaylistSourceStore(activity, 1).getStatusText(source.label));
        row.performLongClick();
        // Item 2 of the long-press menu opens the editor on this source.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        PlaylistEditorDialog editor = (PlaylistEditorDialog) ((BackDialog) ShadowDialog.getLatestDialog()).target;
        editor.nameField.setText("新名字");
        click(editor, "保存");
        // The rename changes only detail; the URL label stays the key used to find the entry.
        assertEquals("新名字", activity.playlistStore.loadRegistry().playlistSources().stream()
                .filter(e -> e.label.equals(source.label)).findFirst().get().detail);

        activity.handleSourceLongClick(source);
        // Item 1 of the same menu asks to delete, and the positive button confirms it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting the active source also clears the loaded channels, the current playlist URL and
        // the cached file.
        assertTrue(activity.playlistStore.loadRegistry().playlistSources().stream().noneMatch(e -> e.label.equals(source.label)));
        assertEquals(0, activity.channels.size());
        assertEquals("", activity.playlistStore.getPlaylistUrl());
        assertFalse(PlaylistUtils.getPlaylistCacheFile(activity, source.label).exists());
    }

    @Test
    public void addByLocalFile() throws Exception {
        MainActivity activity = launch();
        Uri uri = Uri.parse("content://files.test/doc/tv.m3u");
        // The shadow resolver returns these bytes when the activity opens this content URI.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(M3U.getBytes(StandardCharsets.UTF_8)));
        click(openEditor(activity), "附加本地 M3U 文件");
        // The attach button starts a document picker for a result; receiveResult then delivers the
        // URI as though the user had chosen it.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // A local file has no base address: its relative entry (live/2.m3u8) is dropped.
        waitFor(() -> activity.channels.size() == 2);
        // The content URI becomes both the current playlist URL and the label of a registry entry
        // of kind "file".
        assertEquals(uri.toString(), activity.playlistStore.getPlaylistUrl());
        assertTrue(activity.playlistStore.loadRegistry().playlistSources().stream()
                .anyMatch(e -> e.kind.equals("file") && e.label.equals(uri.toString())));
    }

    /** 作为单个播放地址打开: checked address and UA, nothing saved, playback starts behind the licence. */
    @Test
    public void singleAddressIsNotSaved() throws Exception {
        MainActivity activity = launch();
        int sources = playlistCount(activity);
        PlaylistEditorDialog editor = openEditor(activity);
        // An rtmp address fails the check and gets an error on the URL field.
        editor.urlField.setText("rtmp://s.test/live");
        click(editor, "作为单个播放地址打开");
        assertEquals("请输入有效的播放地址", String.valueOf(editor.urlField.getError()));
        editor.urlField.setText(base + "/one.m3u8");
        // With the switch off, a custom User-Agent is required, so the empty field fails next.
        editor.userAgentSwitch.setChecked(false);
        click(editor, "作为单个播放地址打开");
        assertEquals("请输入有效的 User-Agent", String.valueOf(editor.userAgentField.getError()));
        editor.userAgentField.setText("Box/1.0");
        // Both checks pass on this click: the dialog closes, the override is set and no source is
        // added.
        click(editor, "作为单个播放地址打开");
        assertFalse(editor.dialog.isShowing());
        assertEquals("Box/1.0", activity.userAgentOverride);
        assertEquals(sources, playlistCount(activity));
        // The player starts on the address; the licence gate is the forced dialog and the watchdog's check.
        assertNotNull(activity.player);
    }

    @Test
    public void sourceValidityAndDueRefreshRules() {
        // Per these cases, a playlist needs an http or https URL with a host and no line break, a
        // file needs a content URI with an authority, and any other kind is refused.
        assertTrue(SourceList.isValidSource(new SourceEntry("playlist", "https://a.test/x.m3u", "")));
        assertTrue(SourceList.isValidSource(new SourceEntry("file", "content://docs/1", "")));
        assertFalse(SourceList.isValidSource(new SourceEntry("playlist", "ftp://a.test/x.m3u", "")));
        assertFalse(SourceList.isValidSource(new SourceEntry("playlist", "http:///x.m3u", "")));
        assertFalse(SourceList.isValidSource(new SourceEntry("playlist", "http://a.test/x\n.m3u", "")));
        assertFalse(SourceList.isValidSource(new SourceEntry("file", "content:///1", "")));
        assertFalse(SourceList.isValidSource(new SourceEntry("file", "http://a.test/x.m3u", "")));
        assertFalse(SourceList.isValidSource(new SourceEntry("other", "http://a.test/x.m3u", "")));
        // now is day 1,000 in milliseconds. Read from the cases below: an interval of 0 is never
        // due; the third argument must be at least interval days old, with 7 days due and 6 not; a
        // fourth argument within the last hour blocks a refresh.
        long now = 1_000L * 86400000L, hour = 3600000L, day = 24 * hour;
        assertFalse(AppInitializer.isRefreshDue(0, now, 0, 0));
        assertTrue(AppInitializer.isRefreshDue(1, now, now - day, now - day));
        assertFalse(AppInitializer.isRefreshDue(1, now, now - day + hour, 0));
        assertFalse(AppInitializer.isRefreshDue(1, now, 0, now - hour + 1));
        assertFalse(AppInitializer.isRefreshDue(7, now, now - 6 * day, 0));
        assertTrue(AppInitializer.isRefreshDue(7, now, now - 7 * day, 0));
        // A clock set back counts as due.
        assertTrue(AppInitializer.isRefreshDue(1, now, now + hour, 0));
        // Playlist options saved through the EPG store keep the other playlists' options.
        PlaylistSourceStore epg = new PlaylistSourceStore(RuntimeEnvironment.getApplication(), 0);
        // Seeds both option keys so the save below must keep the existing playlist entry.
        epg.prefs.edit().putString("playlist_options_v1", "{\"http://a.test/1\":{\"ua\":\"Box/1\"}}")
                .putString("epg_options_v1", "{\"http://e.test/\":{\"offset\":2}}").commit();
        // Saving through the EPG-mode store merges into the playlist options instead of replacing
        // them, which the next line shows by reading Box/1 back.
        epg.savePlaylistOptions("http://a.test/2", "http://a.test/2", "Box/2", 7, true);
        assertEquals("Box/1", new PlaylistSourceStore(RuntimeEnvironment.getApplication(), 1).getUserAgent("http://a.test/1"));
    }
}
