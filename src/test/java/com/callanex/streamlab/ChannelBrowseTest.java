/*
 * Serves a four-channel M3U in three groups, plus a generated PNG logo, from loopback, and loads
 * the playlist into MainActivity through a playlist source. The tests cover group-column and
 * search filtering, the channel browser's group cycling and search, the three sort orders with
 * natural name comparison, and favourites, recent, hidden and renamed entries kept in preferences.
 * They also cover the channel-info copy buttons and the logo loader with its disk cache. loaded()
 * is the shared start. visible() reads the list through visibleIndices and channelLabel, so
 * filters and renames are checked exactly as displayed.
 */
package com.callanex.streamlab;

import static com.callanex.streamlab.PlaylistSourcesTest.find;
import static com.callanex.streamlab.PlaylistSourcesTest.launch;
import static com.callanex.streamlab.PlaylistSourcesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import naming.ChannelNames;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Channel browsing on a playlist of three groups served from loopback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class ChannelBrowseTest {
    /**
     * The first logo is a relative path, resolved against the playlist URL to base + /logo.png.
     * CCTV-13 carries a user-agent option that the copy test expects back. The order 频道10,
     * CCTV-13, 频道2, CCTV-6 is the original order the sort test restores, and indices 1 and 2 in
     * later tests rely on it.
     */
    static final String M3U = "#EXTM3U\n#EXTINF:-1 group-title=\"体育\" tvg-logo=\"/logo.png\",频道10\nhttp://s.test/10\n"
            + "#EXTINF:-1 group-title=\"新闻\",CCTV-13\n#EXTVLCOPT:http-user-agent=Box/2\nhttp://s.test/13\n"
            + "#EXTINF:-1 group-title=\"体育\",频道2\nhttp://s.test/2\n#EXTINF:-1 group-title=\"电影\",CCTV-6\nhttp://s.test/6\n";
    /**
     * Counts requests for /logo.png, so the cache test can show the second load never reached the
     * server.
     */
    final AtomicInteger logoRequests = new AtomicInteger();
    HttpServer server;
    String base;

    @Before
    public void serve() throws Exception {
        // The bitmap is encoded once under native graphics mode, and every logo request returns
        // these same PNG bytes.
        Bitmap logo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        logo.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean isLogo = exchange.getRequestURI().getPath().equals("/logo.png");
            if (isLogo) logoRequests.incrementAndGet();
            // Every path other than /logo.png is answered with the playlist.
            byte[] body = isLogo ? png.toByteArray() : M3U.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Adds the source to the store, switches to it and blocks until all four channels are parsed,
     * so each test starts from a loaded list.
     */
    MainActivity loaded() throws Exception {
        MainActivity activity = launch();
        SourceEntry source = new SourceEntry("playlist", base + "/tv.m3u", "tv");
        activity.playlistStore.addSource(source.kind, source.label, source.detail);
        activity.useSource(source);
        waitFor(() -> activity.channels.size() == 4);
        activity.dataSourceFactory = null;
        return activity;
    }

    /**
     * visibleIndices index into channels, so the result reflects the current group, search, sort
     * and hidden filters together, in display order.
     */
    static List<String> visible(MainActivity activity) {
        ArrayList<String> names = new ArrayList<>();
        for (int index : activity.visibleIndices) names.add(activity.channelLabel(activity.channels.get(index)));
        return names;
    }

    @Test
    public void browseByGroupAndSearch() throws Exception {
        MainActivity activity = loaded();
        find(activity.groupColumn, "体育").performClick();
        assertEquals(Arrays.asList("频道10", "频道2"), visible(activity));
        find(activity.groupColumn, "所有频道").performClick();
        // The search ignores case ("cctv" finds both CCTV channels). The next step shows that it
        // also matches the group, since CCTV-13's name lacks 新闻 but its group is 新闻.
        activity.searchInput.setText("cctv");
        assertEquals(Arrays.asList("CCTV-13", "CCTV-6"), visible(activity));
        activity.searchInput.setText("新闻");
        assertEquals(Arrays.asList("CCTV-13"), visible(activity));
        activity.searchInput.setText("");

        // The channel browser: next group from 所有频道 is 收藏夹, then 最近观看, then 体育; full search.
        activity.openPanel("channels");
        ChannelListDialog browser = activity.channelDialog;
        browser.refresh();
        // From @all, three steps forward reach 体育 and one step back gives @recent, so cycling runs
        // both ways through the fixed entries.
        for (int i = 0; i < 3; i++) browser.cycleGroup(1);
        assertEquals("group:体育", browser.currentGroup);
        assertEquals(2, browser.channels.size());
        browser.cycleGroup(-1);
        assertEquals("@recent", browser.currentGroup);
        browser.currentGroup = "@all";
        browser.showSearch();
        // "cctv-1" is contained in CCTV-13 but not in CCTV-6, so exactly one channel remains.
        browser.searchBox.setText("cctv-1");
        assertEquals(1, browser.channels.size());
        assertEquals("CCTV-13", browser.channels.get(0).name);
        browser.dialog.dismiss();
    }

    /** 原始顺序 / 名称升序 / 名称降序, names compared naturally (频道2 before 频道10). */
    @Test
    public void sortOrders() throws Exception {
        MainActivity activity = loaded();
        List<String> original = visible(activity);
        // Items 1 and 2 are ascending and descending name order. Digit runs compare by value
        // (CCTV-6 before CCTV-13, 频道2 before 频道10), and descending is the exact reverse.
        for (int which = 1; which <= 2; which++) {
            activity.showSortPicker();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
            List<String> sorted = visible(activity);
            List<String> expected = Arrays.asList("CCTV-6", "CCTV-13", "频道2", "频道10");
            if (which == 2) java.util.Collections.reverse(expected);
            assertEquals(expected, sorted);
        }
        activity.showSortPicker();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(original, visible(activity));
        // 9 sorts before 010 by value despite the leading zero. 'B' after 'a' shows letters
        // compared without regard to case. x01 against x1 shows that equal values with different
        // zero padding still do not tie.
        assertTrue(PlaylistUtils.compareNatural("a9", "a010") < 0);
        assertTrue(PlaylistUtils.compareNatural("B1", "a2") > 0);
        assertTrue(PlaylistUtils.compareNatural("x01", "x1") != 0);
    }

    /** Favourites through the channel menu, recent, hidden and renamed entries, and their persistence. */
    @Test
    public void favouritesRecentHiddenAndRenamed() throws Exception {
        MainActivity activity = loaded();
        // Index 1 is CCTV-13 by playlist order. Favourites are stored as the channel URL in the
        // favorites string set.
        ChannelInfo cctv13 = activity.channels.get(1);
        activity.showChannelMenu(cctv13);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(new HashSet<>(Arrays.asList(cctv13.url)), activity.prefs.getStringSet("favorites", null));
        // 管理此分组 (no PIN set) opens the group's page in settings.
        activity.showChannelMenu(cctv13);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("group:" + cctv13.group, activity.controller.currentPage);
        assertTrue(activity.settingsDialog.isShowing());
        activity.settingsDialog.dismiss();
        find(activity.groupColumn, "收藏夹").performClick();
        assertEquals(Arrays.asList("CCTV-13"), visible(activity));
        // Recent is a JSON array of URLs. One URL matches no channel, and after reloading only the
        // two known channels are shown, in stored order.
        activity.prefs.edit().putString("recent", "[\"http://s.test/6\",\"http://gone.test/\",\"http://s.test/10\"]").commit();

        // A second activity built from the same preferences proves that favourites and recent
        // persist.
        MainActivity again = loaded();
        assertTrue(again.favoriteIds.contains(cctv13.url));
        find(again.groupColumn, "最近观看").performClick();
        assertEquals(Arrays.asList("CCTV-6", "频道10"), visible(again));
        // As the assertions show, action 22 empties the recent view and writes "[]", and action 23
        // leaves the favourites set empty.
        new MainActionRunnable(again, 22).run();
        assertEquals(0, again.visibleIndices.size());
        assertEquals("[]", again.prefs.getString("recent", null));
        new MainActionRunnable(again, 23).run();
        assertTrue(again.prefs.getStringSet("favorites", null).isEmpty());

        find(again.groupColumn, "所有频道").performClick();
        // Hidden channels are keyed by URL and hidden groups by name. Hiding 新闻 removes both
        // CCTV-13 and its column entry, and refreshAllViews makes the list read the new sets. The
        // keys are removed afterwards so the rename steps see all channels.
        again.prefs.edit().putStringSet("hidden_channels", new HashSet<>(Arrays.asList("http://s.test/6")))
                .putStringSet("hidden_groups", new HashSet<>(Arrays.asList("新闻"))).commit();
        again.refreshAllViews();
        assertEquals(Arrays.asList("频道10", "频道2"), visible(again));
        assertNull(find(again.groupColumn, "新闻"));
        again.prefs.edit().remove("hidden_channels").remove("hidden_groups").commit();

        // Renames show and are searched; an empty name resets; over 160 characters is refused.
        again.settings.renamePlaylist(again.settings.currentKey(), "http://s.test/2", "体育二台", false);
        again.settings.renamePlaylist(null, "电影", "Movies", true);
        again.searchInput.setText("二台");
        assertEquals(Arrays.asList("体育二台"), visible(again));
        again.refreshAllViews();
        assertNotNull(find(again.groupColumn, "Movies"));
        again.settings.renamePlaylist(null, "http://s.test/2", " ", false);
        assertEquals("频道2", again.channelLabel(again.channels.get(2)));
        // A 161-character name of x's is appended to the override key and must be refused.
        assertFalse(ChannelNames.isValidNameOverride(ChannelNames.overrideKey(false, "u") + new String(new char[161]).replace('\0', 'x')));
        try {
            again.settings.renamePlaylist("stale", "http://s.test/2", "x", false);
            throw new AssertionError("a stale rename must fail");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** 频道信息 / 复制: name, one-entry M3U with UA, and the URL (marked sensitive). */
    @Test
    public void channelInfoCopies() throws Exception {
        MainActivity activity = loaded();
        ChannelInfo cctv13 = activity.channels.get(1);
        // Idling lets the info dialog appear. The negative button copies the name, the neutral
        // button a one-entry M3U that keeps the group and user-agent lines, and the positive
        // button the URL with the sensitive flag in its clip description.
        activity.showChannelInfo(cctv13);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("CCTV-13", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("#EXTM3U\n#EXTINF:-1 group-title=\"新闻\",CCTV-13\n#EXTVLCOPT:http-user-agent=Box/2\nhttp://s.test/13\n",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ClipData url = clipboard.getPrimaryClip();
        assertEquals("http://s.test/13", url.getItemAt(0).getText().toString());
        assertTrue(url.getDescription().getExtras().getBoolean("android.content.extra.IS_SENSITIVE"));
    }

    /** Logos come from the server once, then from the disk cache (≤ 1 MiB, ≤ 7 days). */
    @Test
    public void logosAndTheirCache() throws Exception {
        // The list's own loader stays out of the way, so the first load below is the first request.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("streamlab", 0).edit()
                .putBoolean("show_logos", false).commit();
        MainActivity activity = loaded();
        // extra holds the first channel's resolved logo URL.
        String url = activity.channels.get(0).extra;
        assertEquals(base + "/logo.png", url);
        // Each pass uses a new loader with no state from the last. The first pass downloads, and
        // the second finds the file on disk, so the server counts one request.
        for (String expected : new String[]{"成功 / 网络下载", "成功 / 本地缓存"}) {
            ChannelLogoLoader loader = new ChannelLogoLoader();
            ImageView image = new ImageView(activity);
            loader.load(url, image, new TextView(activity));
            waitFor(() -> image.getDrawable() != null);
            assertEquals(expected, loader.getStatusText(url));
        }
        assertEquals(1, logoRequests.get());

        File dir = new File(activity.getCacheDir(), "channel-logos-v1");
        LogoCacheCastListener cache = new LogoCacheCastListener(9, dir);
        long now = System.currentTimeMillis();
        assertNotNull(cache.readCachedBytes(url, now));
        // 604800001 ms is seven days plus 1 ms. An entry that old reads as null, and its file is
        // deleted.
        assertNull(cache.readCachedBytes(url, now + 604800001L));
        assertFalse(cache.getCacheFile(url).exists());
        // 1048577 bytes is one byte over 1 MiB and is not written, while exactly 1048576 bytes is
        // stored and read back whole.
        cache.writeCachedBytes("http://big.test/", new byte[1048577], now);
        assertFalse(cache.getCacheFile("http://big.test/").exists());
        cache.writeCachedBytes("http://max.test/", new byte[1048576], now);
        assertEquals(1048576, cache.readCachedBytes("http://max.test/", now).length);
    }
}
