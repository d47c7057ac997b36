/*
 * Drives a CastSessionController against a Cast receiver reached through the media router. A
 * loopback HTTP server picks each response by path prefix: /hang waits a minute, /live returns an
 * HLS playlist header, /gone answers 404, and any other path gets an HTML page with status 200.
 * setUp starts the server, launches an activity, marks Cast available, selects the matching route
 * and takes the connected session. load builds a controller, makes it the active session, posts
 * its 30-second timeout and starts the load. awaitResult then pumps the main looper until the
 * result callback records a code, which each test compares with 0, -6, -3 or -2.
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Confirmation and retry rules of a Google Cast load, against the Cast stand-in's receiver. */
@RunWith(RobolectricTestRunner.class)
public class CastSessionControllerTest {
    private HttpServer server;
    private String base;
    private FragmentActivity activity;
    private CastSession session;
    /**
     * Holds every code the result callback reports, in order. Tests compare it with a one-element
     * list, so a second callback for the same load would fail them.
     */
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        GoogleCastTest.freshRouter();
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/hang")) {
                // Holding the response open keeps the receiver waiting on the stream. An interrupt
                // is swallowed, and the handler then falls through and sends the HTML body with
                // status 200.
                try { Thread.sleep(60_000); } catch (InterruptedException ignored) { }
            }
            byte[] body = (path.startsWith("/live") ? "#EXTM3U\n#EXT-X-TARGETDURATION:6\n" : "<html>not a playlist</html>").getBytes(StandardCharsets.UTF_8);
            // Only /gone gets a 404; /page and /hang are answered with 200 and a body that is not
            // a playlist.
            exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CastSessionManager.castAvailable = true;
        CastContext castContext = CastContext.getSharedInstance(activity);
        // mediarouter publishes the receiver's route on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting every route that matches the merged selector connects the session. The second
        // idle lets the selection's callbacks run before getCastSession reads the session.
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(activity).getRoutes()) {
            if (route.matchesSelector(castContext.getMergedSelector())) route.select();
        }
        shadowOf(Looper.getMainLooper()).idle();
        session = CastSessionManager.getCastSession(activity);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * channelPath becomes the channel's own URL and loadPath the URL actually sent. They differ
     * only in the fallback test, where the load URL fails and the channel URL is tried again.
     */
    private CastSessionController load(String channelPath, String loadPath) {
        ChannelInfo channel = new ChannelInfo("新闻台", base + channelPath, "", "", "未分组", "");
        CastSessionController controller = new CastSessionController(activity, session, channel, (code, ok) -> results.add(code));
        CastSessionManager.activeSession = controller;
        // The timeout is posted on the shared main handler, so idleFor on the main looper is what
        // fires it in the buffering test.
        CastSessionManager.mainHandler.postDelayed(controller.timeoutRunnable, 30_000L);
        StreamOptions options = new StreamOptions();
        options.mimeType = "application/x-mpegURL";
        options.source = base + loadPath;
        controller.loadMedia(options);
        return controller;
    }

    private void awaitResult() throws InterruptedException {
        // Up to 1000 rounds of 20 ms, about 20 seconds in all. Each round sleeps the test thread
        // so the server and receiver can progress, then idles the main looper so posted callbacks
        // run. It stops early once a code arrives; if none arrives it returns quietly and the
        // assertion fails instead.
        for (int i = 0; i < 1000 && results.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void mediaInfoCarriesTitlePlainArtworkStreamTypeAndHlsHints() throws Exception {
        // The logo URLs carry user info, a fragment, the ftp scheme, or nothing unusual, and only
        // the last becomes an image in the metadata. The ftp case also sets vod, so one pass
        // checks the buffered stream type.
        for (String logo : new String[]{"http://u:p@img.test/a.png", "https://img.test/a.png#x", "ftp://img.test/a.png", "https://img.test/a.png"}) {
            ChannelInfo channel = new ChannelInfo("新闻台", base + "/live.m3u8", "", "", "未分组", logo);
            CastSessionController controller = new CastSessionController(activity, session, channel, (code, ok) -> results.add(code));
            controller.vod = logo.startsWith("ftp");
            StreamOptions options = new StreamOptions();
            options.mimeType = "application/x-mpegURL";
            options.name = "ts";
            options.language = "mpeg2_ts";
            // No result is awaited here. Only the MediaInfo handed to the remote client is
            // checked, and release ends each controller before the next pass.
            controller.loadMedia(options);
            MediaInfo info = session.getRemoteMediaClient().getMediaInfo();
            assertEquals(base + "/live.m3u8", info.getContentId());
            assertEquals("新闻台", info.getMetadata().getString(MediaMetadata.KEY_TITLE));
            assertEquals(logo.equals("https://img.test/a.png") ? 1 : 0, info.getMetadata().getImages().size());
            // The flag set for films (castMediaWithOptions' vod) sends a buffered stream; channels go live.
            assertEquals(controller.vod ? MediaInfo.STREAM_TYPE_BUFFERED : MediaInfo.STREAM_TYPE_LIVE, info.getStreamType());
            assertEquals("ts", info.getHlsSegmentFormat());
            assertEquals("mpeg2_ts", info.getHlsVideoSegmentFormat());
            controller.release();
        }
    }

    @Test
    public void receiverPlayingConfirmsTheLoad() throws Exception {
        assertTrue(session.isConnected());
        // Both the channel and the load URL serve the playlist, so the receiver plays and the
        // callback gets 0.
        load("/live.m3u8", "/live.m3u8");
        awaitResult();
        assertEquals(List.of(0), results);
    }

    @Test
    public void rejectedLoadFailsWithMinusSix() throws Exception {
        // The 404 makes the receiver reject the load, which is reported as -6.
        load("/gone.m3u8", "/gone.m3u8");
        awaitResult();
        assertEquals(List.of(-6), results);
        // A final failure ends the Cast session.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, CastSessionManager.getCastSession(activity));
    }

    @Test
    public void receiverMediaErrorFailsWithMinusThree() throws Exception {
        // The .m3u8 path serves HTML with status 200. The load is taken, and the media error that
        // follows is reported as -3.
        load("/page.m3u8", "/page.m3u8");
        awaitResult();
        assertEquals(List.of(-3), results);
    }

    @Test
    public void failedCompatibilityEntryIsRetriedOnceWithTheOriginalUrl() throws Exception {
        // The load URL 404s and the controller retries once with the channel URL, which plays.
        // Only 0 is recorded, and the last content id is the channel URL.
        CastSessionController controller = load("/live.m3u8", "/gone-compat.m3u8");
        awaitResult();
        assertEquals(List.of(0), results);
        assertTrue(controller.fallbackTried);
        assertEquals(base + "/live.m3u8", session.getRemoteMediaClient().getMediaInfo().getContentId());
    }

    @Test
    public void bufferingReceiverGetsOneExtensionThenTimesOut() throws Exception {
        // The receiver stays buffering on /hang. At 30 s the timeout finds a position request
        // pending and extends instead of failing; within the next 60 s it gives up with -2.
        CastSessionController controller = load("/hang.m3u8", "/hang.m3u8");
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        assertTrue(results.isEmpty());
        assertTrue(controller.positionPending);
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        assertEquals(List.of(-2), results);
    }
}
