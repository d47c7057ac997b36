/*
 * Tests PlaylistUtils in two parts: index filtering and sorting over a fixed four-channel list,
 * and the background refresh against a loopback server that counts requests. Filtering returns
 * indices into the list rather than copies, and those indices are what sortFilteredItems takes and
 * reorders.
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaylistUtilsTest {
    /**
     * The first two names differ only in their numbers, 10 and 2, to separate the sort modes; the
     * fourth has the text 体育 in its name but belongs to group 综合, so a query can match by name
     * alone.
     */
    static ArrayList<ChannelInfo> channels() {
        return new ArrayList<>(Arrays.asList(new ChannelInfo("频道10", "http://a.test/10", "", "", "体育", ""),
                new ChannelInfo("频道2", "http://a.test/2", "", "", "体育", ""),
                new ChannelInfo("News", "http://a.test/n", "", "", "新闻", ""),
                new ChannelInfo("频道1 体育", "http://a.test/1", "", "", "综合", "")));
    }

    @Test
    public void filtersAndSorts() {
        ArrayList<ChannelInfo> list = channels();
        Collator collator = Collator.getInstance(Locale.CHINA);
        HashSet<String> favorites = new HashSet<>(Arrays.asList("http://a.test/n", "http://a.test/2"));
        ArrayList<String> recent = new ArrayList<>(Arrays.asList("http://a.test/1", "http://a.test/10", "http://gone.test/"));
        // "@all" with an empty query keeps list order.
        assertEquals(Arrays.asList(0, 1, 2, 3), PlaylistUtils.filterPlaylistIndices(list, "@all", "", favorites, recent, collator, Locale.CHINA));
        // Favorites come out in list order, 1 then 2, not set order; a blank query is treated as
        // empty.
        assertEquals(Arrays.asList(1, 2), PlaylistUtils.filterPlaylistIndices(list, "@favorites", " ", favorites, recent, collator, Locale.CHINA));
        // Recent follows the recent list: the /1 URL maps to index 3 and /10 to index 0, and a URL
        // no longer in the list is skipped.
        assertEquals(Arrays.asList(3, 0), PlaylistUtils.filterPlaylistIndices(list, "@recent", "", favorites, recent, collator, Locale.CHINA));
        // The query matches names and group names, ignoring case.
        assertEquals(Arrays.asList(0, 1, 3), PlaylistUtils.filterPlaylistIndices(list, "@all", "体育", favorites, recent, collator, Locale.CHINA));
        assertEquals(Arrays.asList(2), PlaylistUtils.filterPlaylistIndices(list, "group:新闻", "news", favorites, recent, collator, Locale.CHINA));
        ArrayList<Integer> sports = PlaylistUtils.filterPlaylistIndices(list, "group:体育", "", favorites, recent, collator, Locale.CHINA);
        // Over the two sports channels, modes 0 and 2 keep list order and only mode 1 puts 频道2
        // ahead of 频道10.
        assertEquals(Arrays.asList(0, 1), PlaylistUtils.sortFilteredItems(list, sports, 0, collator, Locale.CHINA));
        assertEquals(Arrays.asList(1, 0), PlaylistUtils.sortFilteredItems(list, sports, 1, collator, Locale.CHINA));
        assertEquals(Arrays.asList(0, 1), PlaylistUtils.sortFilteredItems(list, sports, 2, collator, Locale.CHINA));
    }

    /** Only playlists with 每天/每周 and no recent success are fetched; the cache keeps text, base and UA. */
    @Test
    public void refreshesDuePlaylistsOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Every fetch increments the counter and gets the same one-entry playlist.
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = "#EXTM3U\n#EXTINF:-1,One\nhttp://a.test/1\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            PlaylistSourceStore store = new PlaylistSourceStore(context, 1);
            String daily = base + "/daily.m3u", manual = base + "/manual.m3u", fresh = base + "/fresh.m3u";
            // Intervals 1, 0 and 7; the third also records a success just now.
            for (String url : new String[]{daily, manual, fresh}) store.addSource("playlist", url, url);
            store.savePlaylistOptions(daily, daily, "UA/1", 1, true);
            store.savePlaylistOptions(manual, manual, "", 0, true);
            store.savePlaylistOptions(fresh, fresh, "", 7, true);
            store.recordAttempt(fresh, "更新成功", true);
            // Only the daily source is due: interval 0 is never refreshed and the 7-day one has
            // just succeeded, so one request is made.
            PlaylistUtils.refreshDuePlaylists(context, () -> false);
            assertEquals(1, requests.get());
            // The cache stores the User-Agent the fetch used and its base URL along with the text.
            assertEquals("UA/1", PlaylistUtils.loadPlaylistCache(context, daily).getString("ua"));
            assertEquals(daily, PlaylistUtils.loadPlaylistCache(context, daily).getString("base"));
            assertFalse(PlaylistUtils.getPlaylistCacheFile(context, manual).exists());
            // A second pass within the hour finds nothing due.
            PlaylistUtils.refreshDuePlaylists(context, () -> false);
            assertEquals(1, requests.get());
        } finally {
            // Stops the server even when an assertion fails, since it is created inside the test.
            server.stop(0);
        }
    }
}
