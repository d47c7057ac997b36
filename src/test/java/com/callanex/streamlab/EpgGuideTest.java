/*
 * Runs the programme guide end to end against a local HTTP server that serves byte arrays keyed by
 * request path. The tests drive MainActivity under Robolectric and poll with waitFor, which
 * advances the main looper while background loads finish. They then read results from the
 * activity's views, dialogs, preferences and the epg-cache.xml file. The guide can come from a
 * playlist's x-tvg-url header or from a source the user adds. Broken or oversized downloads must
 * leave the existing schedule and cache unchanged, and the hourly background job later refreshes
 * the guide once the stored timestamps make it due.
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The programme guide as a user gets it: from the playlist's declared XMLTV or an added source. */
@RunWith(RobolectricTestRunner.class)
public final class EpgGuideTest {
    /**
     * One hour in milliseconds, used to place programmes around the current time.
     */
    static final long HOUR = 3600_000L;
    /**
     * Response bodies by request path, and tests may replace an entry mid-test to change what the
     * next fetch returns. A path with no entry gets a 404.
     */
    final Map<String, byte[]> files = new HashMap<>();
    HttpServer server;
    String base;

    @Before
    public void serve() throws Exception {
        // Port 0 asks the system for a free port, and base is built from the port it actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of 0 sends the body chunked with no declared size, and -1 sends a 404 with
            // no body at all.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : 0);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Times written in +0800, as Chinese guides do. */
    static String guide(long now, String title) {
        // Formats times as yyyyMMddHHmmss followed by a numeric offset, so in GMT+8 each stamp
        // ends in +0800.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        // The first programme runs from half an hour before now to half an hour after, so now
        // falls at its midpoint. The second starts where the first ends and has no stop time.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tv>"
                + "<channel id=\"c1\"><display-name>CCTV-1 高清</display-name></channel>"
                + "<programme channel=\"c1\" start=\"" + f.format(now - HOUR / 2) + "\" stop=\"" + f.format(now + HOUR / 2)
                + "\"><title>" + title + "</title><desc>今日要闻</desc></programme>"
                + "<programme channel=\"c1\" start=\"" + f.format(now + HOUR / 2) + "\"><title>午间剧场</title></programme></tv>";
    }

    /**
     * Gzips the bytes in memory, and closing the stream in try-with-resources writes the gzip
     * trailer before the array is read.
     */
    static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }

    /**
     * Polls every 20 ms of real time and idles the main looper 50 ms per pass, so posted callbacks
     * from background loads run. It fails the test after 20 seconds.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Walks the view tree depth first and skips any view that is not VISIBLE together with its
     * whole subtree. Only determinate progress bars are recorded.
     */
    static void collect(View view, StringBuilder texts, List<Integer> progress) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) progress.add(((ProgressBar) view).getProgress());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts, progress);
        }
    }

    @Test
    public void guideLoadsFromPlaylistAndAddedSourceAndShowsInListGuideAndDetails() throws Exception {
        long now = System.currentTimeMillis();
        // The guide is served gzipped under a .gz path to check that compressed downloads are
        // unpacked.
        files.put("/guide.xml.gz", gzip(guide(now, "早间新闻").getBytes(StandardCharsets.UTF_8)));
        files.put("/list.m3u", ("#EXTM3U x-tvg-url=\"" + base + "/guide.xml.gz\"\n#EXTINF:-1 group-title=\"新闻\",CCTV-1\n"
                + base + "/s1.m3u8\n").getBytes(StandardCharsets.UTF_8));
        // After setup the looper is idled 4 s so startup work posted to the main thread finishes
        // before the test selects a source.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        // "保存并使用" on a playlist whose header declares the (gzipped) guide.
        a.onChannelSelected(new SourceEntry("playlist", base + "/list.m3u", ""));
        // Count 2 means both programmes were kept, and updating false means the load has
        // completed, including saving the URL and the cache.
        waitFor(() -> a.epgManager.schedule.count == 2 && !a.epgManager.updating);
        assertEquals(base + "/guide.xml.gz", a.prefs.getString("epg_url", ""));
        assertTrue(new File(a.getFilesDir(), "epg-cache.xml").isFile());

        // The channel (matched by its name, without tvg-id) shows the current programme and half
        // its progress in the channel list.
        a.currentChannel = a.channels.get(0);
        // Both refreshes are needed: one rebuilds the list rows and one fills in the now-playing
        // area, and the collected text draws on both.
        a.refreshAllViews();
        a.updateNowPlaying();
        StringBuilder texts = new StringBuilder();
        List<Integer> progress = new ArrayList<>();
        collect(a.getWindow().getDecorView(), texts, progress);
        assertTrue(texts.toString(), texts.toString().contains("早间新闻"));
        // The check accepts a range around the midpoint rather than one exact value, leaving slack
        // for the time that passes after now is taken.
        assertTrue("progress " + progress, progress.stream().anyMatch(p -> p > 400 && p < 600));

        // Guide mode of the channel browser lists both programmes; a row opens its details.
        a.openPanel("channels");
        ChannelListDialog browser = a.channelListDialog;
        // Choosing item 2 in the browser's mode choice switches it to guide mode, which lists the
        // selected channel's programmes in browser.episodes.
        new DialogChoiceListener(browser, 0).onClick(null, 2);
        assertEquals(2, browser.episodes.size());
        assertEquals("午间剧场", browser.episodes.get(1).title);
        // Row 0 is the current programme, and its details dialog shows that programme's desc text.
        browser.listView.performItemClick(null, 0, 0);
        AlertDialog details = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(details).getMessage().toString().contains("今日要闻"));
        browser.dialog.dismiss();

        // An EPG source the user adds (plain XML), with a +2 h offset, replaces the playlist's.
        files.put("/plain.xml", guide(now, "新闻联播").getBytes(StandardCharsets.UTF_8));
        EpgEditorDialog editor = new EpgEditorDialog(a, null, new ActivityRef(a, null));
        editor.urlInput.setText(base + "/plain.xml");
        // With a +2 hour offset the first programme moves to run from now + 1.5 h to now + 2.5 h.
        // A lookup at now + 2 h therefore lands in it, while the second programme has not yet
        // started.
        editor.timeOffset = 2;
        new EpgDialogAction(editor, 0).run();
        // The wait ends only when the new URL has been stored, which shows the added source
        // replaced the playlist's guide.
        waitFor(() -> !a.epgManager.updating && a.prefs.getString("epg_url", "").equals(base + "/plain.xml"));
        assertEquals("新闻联播", a.epgManager.schedule.findEntry(a.currentChannel, now + 2 * HOUR).title);
    }

    @Test
    public void brokenOrOversizedGuideKeepsTheCacheAndTheBackgroundJobRefreshes() throws Exception {
        long now = System.currentTimeMillis();
        String url = base + "/g.xml";
        files.put("/g.xml", guide(now, "早间新闻").getBytes(StandardCharsets.UTF_8));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // A source of kind epg loads the guide directly from the URL without a playlist.
        a.onChannelSelected(new SourceEntry("epg", url, ""));
        waitFor(() -> a.epgManager.schedule.count == 2 && !a.epgManager.updating);
        File cache = new File(a.getFilesDir(), "epg-cache.xml");
        // A snapshot of the good cache, which every failing update below must leave byte-for-byte
        // unchanged.
        byte[] cached = Files.readAllBytes(cache.toPath());

        // A broken file, then one that unpacks past 64 MiB.
        ByteArrayOutputStream bomb = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bomb)) {
            gz.write("<tv>".getBytes(StandardCharsets.UTF_8));
            byte[] spaces = new byte[1 << 20];
            java.util.Arrays.fill(spaces, (byte) ' ');
            for (int i = 0; i < 65; i++) gz.write(spaces);
        }
        // Each case pairs a body with the exception name expected in the status. Truncated XML
        // fails while parsing, and the oversized gzip fails with an IOException.
        String[][] cases = {{"<tv><programme", "SAXParseException"}, {null, "IOException"}};
        for (String[] c : cases) {
            files.put("/g.xml", c[0] == null ? bomb.toByteArray() : c[0].getBytes(StandardCharsets.UTF_8));
            a.handleCommand("update_epg");
            waitFor(() -> !a.epgManager.updating);
            // The status names the exception's simple class name and states that the current
            // schedule and source are kept.
            assertEquals("EPG 更新失败：" + c[1] + "；保留现有节目单与当前来源", a.epgManager.statusMessage);
            assertEquals(2, a.epgManager.schedule.count);
            assertArrayEquals(cached, Files.readAllBytes(cache.toPath()));
        }

        // Hours later the hourly job (10012) finds the guide due and refreshes the cache.
        JobScheduler jobs = (JobScheduler) a.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The hourly refresh job must already be scheduled with id 10012.
        assertTrue(jobs.getAllPendingJobs().stream().anyMatch(job -> job.getId() == 10012));
        files.put("/g.xml", guide(now, "午夜新闻").getBytes(StandardCharsets.UTF_8));
        JSONObject options = new JSONObject(a.prefs.getString("epg_options_v1", "{}"));
        // Stamps the last attempt at two hours ago and the last update at seven hours ago. These
        // are the values that isRefreshDue in EpgRulesTest treats as due for the automatic period,
        // and both are past the one-hour attempt spacing.
        options.getJSONObject(url).put("attempt", now - 2 * HOUR);
        // commit rather than apply writes the preferences synchronously, so the job reads the new
        // values.
        a.prefs.edit().putString("epg_options_v1", options.toString()).putLong("epg_updated", now - 7 * HOUR).commit();
        // The job is started directly with a null parameters object, and the wait below relies on
        // it running the refresh in the background.
        Robolectric.setupService(EpgUpdateService.class).onStartJob(null);
        // epg_updated reaching at least now shows a fresh successful update, after which the cache
        // holds the new title.
        waitFor(() -> a.prefs.getLong("epg_updated", 0) >= now);
        assertTrue(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8).contains("午夜新闻"));
    }
}
