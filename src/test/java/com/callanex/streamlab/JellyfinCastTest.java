/*
 * Drives the media-server web page activity, the loopback relay and the cast service under
 * Robolectric, against a stub media server and a stub DLNA renderer. The helpers stand in for the
 * page and the user. idle and await pump the main looper while background work finishes. signIn
 * fetches a real token from the stub. pageReplies answers the activity's last script evaluation,
 * pageRequest feeds fetched URLs to the WebViewClient, and find locates views by their text. Every
 * test builds its own server, stops it at the end and starts from freshRouter's reset. The relay
 * tests talk to LocalRelayServer over real loopback HTTP.
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.EditText;
import android.widget.TextView;

import app.media.JellyfinClient;
import com.android.internal.view.menu.MenuItemImpl;
import playback.MediaSourceInfo;
import stubs.DlnaRenderer;
import stubs.JellyfinServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPopupMenu;

/** The Jellyfin page, per-series skip times, and casting its films through the phone's relay. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class JellyfinCastTest {
    static {
        // Set in a static initializer so the property is in place before any test code reads it;
        // the first test checks that the relay's stream prefix starts with this loopback address.
        System.setProperty("streamlab.relay.address", "127.0.0.1");
    }

    /**
     * Runs every task already queued on the main looper, so posted UI work such as dialogs, toasts
     * and callbacks has happened before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 1500 rounds of 20 ms, about 30 s plus idling, so background threads can finish.
     * Each round idles the main looper so results they post are delivered. The final assertTrue
     * fails the test when the condition never held, instead of returning quietly.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** What the web client does when the user signs in: the page keeps the token it gets. */
    static String signIn(JellyfinServer server) throws Exception {
        // Posts the credentials to the stub's sign-in endpoint the same way the web client would,
        // and returns the AccessToken from the JSON reply.
        HttpURLConnection c = (HttpURLConnection) new URL(server.address() + "/Users/AuthenticateByName").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("{\"Username\":\"demo\",\"Pw\":\"pw\"}".getBytes(StandardCharsets.UTF_8));
        // Reading the input stream sends the body; an error status makes getInputStream throw, so
        // a failed sign-in fails the calling test.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("AccessToken");
    }

    /** The reply the page's script gives, as evaluateJavascript hands it over (a JSON string). */
    static void pageReplies(JellyfinWebActivity web, JSONObject reply) {
        // evaluateJavascript delivers a script's result JSON-encoded, so an object the script
        // returns arrives as a quoted string; JSONObject.quote builds the same form. It always
        // answers the most recently evaluated script, so it must follow the action that ran that
        // script.
        shadowOf(web.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(reply.toString()));
    }

    /**
     * A minimal sub-resource GET with no gesture, redirect or headers: just enough for
     * shouldInterceptRequest to see which URL the page fetched.
     */
    static WebResourceRequest pageRequest(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals text, or null;
     * buttons are TextViews, so it finds them too.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * URL-safe Base64 with no padding and no line breaks, the form the relay's r/ paths carry
     * upstream URLs in, as the tests below compare them.
     */
    static String b64(String url) {
        return Base64.encodeToString(url.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Opens the connection without sending anything, so a caller can still change the method
     * (OPTIONS below) before getResponseCode sends the request; a null range sends no Range
     * header.
     */
    static HttpURLConnection get(String url, String range) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

    @org.junit.Before
    public void freshRouter() throws Exception {
        // Runs the same reset as GoogleCastTest before every test, so each test starts from the
        // state that reset leaves.
        GoogleCastTest.freshRouter();
    }

    /** Opens the page from the settings, saves the server, records the playing film and casts it to the DLNA TV. */
    @Test
    public void castsTheRecordedFilmThroughTheRelayToTheDlnaTv() throws Exception {
        // The stub serves under the /jellyfin base path; the saved server base must keep that
        // path.
        JellyfinServer server = new JellyfinServer("/jellyfin", "demo", "pw");
        DlnaRenderer tv = new DlnaRenderer("客厅电视");
        // Points SSDP discovery at the stub renderer, so the device list can find it by its
        // friendly name.
        System.setProperty("streamlab.ssdp", tv.ssdpAddress());
        JellyfinServer.Item film = server.addItem("Movie", "海上钢琴师", null);
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets four seconds of the main activity's delayed startup work run before the settings
        // command.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        main.handleCommand("settings");
        ((View) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Jellyfin").getParent()).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        JellyfinWebActivity web = Robolectric.buildActivity(JellyfinWebActivity.class, opened).setup().get();
        idle();
        // The licence check stays in force: unlicensed, it blanks the page; the steps below are what runs once it has passed.
        assertEquals("about:blank", shadowOf(web.webView).getLastLoadedUrl());
        // A rejected address changes nothing, and the dialog comes back with the message.
        ((EditText) shadowOf(web.serverDialog).getView()).setText("ftp://127.0.0.1:8096/media");
        // The dialog still showing after the positive click shows that a rejected address keeps
        // the dialog open.
        web.serverDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("请输入有效的 Jellyfin 服务器地址", ShadowToast.getTextOfLatestToast());
        assertTrue(web.serverDialog.isShowing());
        // The user types the address without a scheme and with the web client's page.
        ((EditText) shadowOf(web.serverDialog).getView()).setText(" 127.0.0.1:" + new URL(server.address()).getPort() + "/jellyfin/web/index.html ");
        web.serverDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(server.address(), web.getSharedPreferences("jellyfin_web", 0).getString("server_base", ""));
        String page = server.address() + "/web/index.html";
        assertEquals(page, shadowOf(web.webView).getLastLoadedUrl());
        // Confirms the stub really serves the page the WebView was sent to.
        assertEquals(200, get(page, null).getResponseCode());
        // In the page the user signs in and plays the film; the client sees the video request go by.
        String token = signIn(server);
        // Passing the video request through shouldInterceptRequest is how the playing film is
        // recorded; the page reply below has an empty itemId, so the cast rests on this recorded
        // URL.
        shadowOf(web.webView).getWebViewClient().shouldInterceptRequest(web.webView,
                pageRequest(server.address() + "/Videos/" + film.id + "/stream.ts?static=true"));
        // The cast button asks the page's script for its state; the reply supplies token, user id,
        // a playing video and position 0.
        web.castButton.performClick();
        pageReplies(web, new JSONObject().put("token", token).put("userId", server.userId).put("itemId", "")
                .put("hasVideo", true).put("positionMs", 0));
        // Item 1 of the first choice list leads to device discovery; await then waits until a
        // dialog lists the renderer by name.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        await(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "客厅电视") != null);
        // Picking the renderer starts the cast in the background; web.casting turns true once it
        // has begun.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        await(() -> web.casting);
        // Kept in a local because stopping clears the static current relay, which the end of the
        // test checks.
        LocalRelayServer relay = LocalRelayServer.current;
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(JellyfinCastService.class.getName(), started.getComponent().getClassName());
        // The renderer was handed the relay's direct.mp4 URL, not the server's URL, so it never
        // needs the token.
        assertEquals(relay.streamUrlPrefix + "direct.mp4", tv.currentUri());
        assertTrue(relay.streamUrlPrefix.startsWith("http://127.0.0.1:"));
        assertEquals("PLAYING", tv.transportState());
        // Every fetch of the file the TV made through the relay reached the server with the page's token.
        assertFalse(server.requestsTo("/videos/" + film.id + "/stream").isEmpty());
        // Each upstream fetch carries the token in the Token="..." form of its authorization
        // header.
        for (JellyfinServer.Request request : server.requestsTo("/videos/" + film.id + "/stream")) {
            assertTrue(request.authorization.contains("Token=\"" + token + "\""));
        }
        // The service's notification offers the stop: it stops the TV, the relay and itself.
        JellyfinCastService service = Robolectric.buildService(JellyfinCastService.class, started).create().get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("StreamLab · Jellyfin 投屏中", shown.extras.getString(Notification.EXTRA_TITLE));
        // Delivers the first action's saved intent to onStartCommand, as the system would when the
        // action is tapped.
        service.onStartCommand(shadowOf(shown.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertNull(LocalRelayServer.current);
        assertTrue(relay.stopped && shadowOf(service).isStoppedBySelf());
        // The relay and the service stop synchronously, but the renderer's stop arrives
        // asynchronously, so the test waits for it.
        await(() -> "STOPPED".equals(tv.transportState()));
        tv.close();
        server.stop();
    }

    /** The relay serves only its token path, only GET/HEAD, only the server's base; Range and the token go upstream. */
    @Test
    public void relayKeepsToItsTokenPathAndServer() throws Exception {
        JellyfinServer server = new JellyfinServer("/jellyfin", "demo", "pw");
        JellyfinServer.Item film = server.addItem("Movie", "影片", null);
        // A client with base, device id "dev", a real token and the user id; resolveUrl makes the
        // stream path absolute under the base.
        JellyfinClient client = new JellyfinClient(server.address(), "dev", signIn(server), server.userId);
        String direct = client.resolveUrl("/Videos/" + film.id + "/stream?static=true");
        // Empty HLS path and a direct URL, so only direct.mp4 is served here.
        LocalRelayServer relay = new LocalRelayServer(RuntimeEnvironment.getApplication(), client, "", direct);
        String prefix = relay.streamUrlPrefix;
        // Bytes 188-375 are the second 188-byte packet of the transport stream, so the first byte
        // returned is the 0x47 sync byte.
        HttpURLConnection part = get(prefix + "direct.mp4", "bytes=188-375");
        assertEquals(206, part.getResponseCode());
        // The total in Content-Range is the stub file's length, passed through from upstream.
        assertEquals("bytes 188-375/" + film.media.length, part.getHeaderField("Content-Range"));
        assertEquals(0x47, part.getInputStream().readAllBytes()[0]);
        // The Range header goes upstream unchanged, and the authorization header equals the
        // client's exactly.
        assertEquals("bytes=188-375", server.requestsTo(".*/stream").get(0).range);
        assertEquals(client.authorizationHeader(), server.requestsTo(".*/stream").get(0).authorization);
        // The same path without the token segment gets 404.
        assertEquals(404, get(prefix.replace(relay.token + "/", "") + "direct.mp4", null).getResponseCode());
        HttpURLConnection options = get(prefix + "direct.mp4", null);
        options.setRequestMethod("OPTIONS");
        // Any method other than GET or HEAD gets 405.
        assertEquals(405, options.getResponseCode());
        // Another origin, or the same origin outside the server's base path, is refused.
        for (String url : new String[] {"http://127.0.0.1:9/jellyfin/Videos/x", server.address().replace("/jellyfin", "/web/index.html")}) {
            assertEquals(403, get(prefix + "r/" + b64(url), null).getResponseCode());
        }
        // A token the server refuses is the relay's fault to the TV, not the TV's.
        LocalRelayServer stale = new LocalRelayServer(RuntimeEnvironment.getApplication(),
                new JellyfinClient(server.address(), "dev", "expired", server.userId), "", direct);
        // The stub rejects the "expired" token; the relay reports 502 to the renderer instead of
        // passing the rejection on.
        assertEquals(502, get(stale.streamUrlPrefix + "direct.mp4", null).getResponseCode());
        // Both relays and the server are shut down to free their ports.
        relay.shutdown();
        stale.shutdown();
        server.stop();
    }

    /** An HLS transcode is served as play.m3u8 whose variant, segment and URI="..." addresses all lead back through the relay. */
    @Test
    public void relayRewritesHlsPlaylists() throws Exception {
        JellyfinServer server = new JellyfinServer("/jellyfin", "demo", "pw");
        JellyfinServer.Item film = server.addItem("Episode", "第1集", null);
        JellyfinClient client = new JellyfinClient(server.address(), "dev", signIn(server), server.userId);
        // hls.path is the transcode's playlist path, which the relay serves as play.m3u8.
        MediaSourceInfo hls = MediaSourceInfo.create(client, film.id, client.buildPlaybackUrl(film.id, 0, 2), 2);
        LocalRelayServer relay = new LocalRelayServer(RuntimeEnvironment.getApplication(), client, hls.path, "");
        String r = relay.streamUrlPrefix + "r/";
        String master = new String(get(relay.streamUrlPrefix + "play.m3u8", null).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String variant = master.split("\n")[2];
        assertTrue(master.startsWith("#EXTM3U\n#EXT-X-STREAM-INF:") && variant.startsWith(r));
        String media = new String(get(variant, null).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String segment = media.split("\n")[5];
        assertTrue(segment.startsWith(r));
        assertEquals(0x47, get(segment, null).getInputStream().readAllBytes()[0]);
        // Fetching that segment through the relay reached the server with the client's token.
        assertTrue(server.requestsTo(".*/hls1/main/0\\.ts").get(0).authorization.contains("Token=\"" + client.token + "\""));
        URL playlist = new URL(server.address() + "/videos/" + film.id + "/main.m3u8");
        // The playlist's own URL is the base for relative URIs. CRLF input comes out with LF and a
        // trailing newline. init.mp4 resolves to /videos/ID/init.mp4, ../x/0.m4s resolves to
        // /videos/x/0.m4s, and each becomes r/ plus its Base64 form.
        String rewritten = new String(relay.rewritePlaylist(new ByteArrayInputStream(
                "#EXTM3U\r\n#EXT-X-MAP:URI=\"init.mp4\"\r\n#EXTINF:4.0,\r\n../x/0.m4s".getBytes(StandardCharsets.UTF_8)), playlist), StandardCharsets.UTF_8);
        String init = b64(server.address() + "/videos/" + film.id + "/init.mp4");
        String part = b64(server.address() + "/videos/x/0.m4s");
        assertEquals("#EXTM3U\n#EXT-X-MAP:URI=\"" + r + init + "\"\n#EXTINF:4.0,\n" + r + part + "\n", rewritten);
        try {
            // An absolute URI on another origin rejects the whole playlist with an IOException,
            // instead of being left in place.
            relay.rewritePlaylist(new ByteArrayInputStream("#EXTM3U\nhttp://127.0.0.1:9/jellyfin/a.ts\n".getBytes(StandardCharsets.UTF_8)), playlist);
            fail();
        } catch (IOException expected) {
            assertEquals("playlist cross-origin URL", expected.getMessage());
        }
        relay.shutdown();
        server.stop();
    }

    /** Skip times are saved for the series of the open episode and applied to every episode of it on the same server. */
    @Test
    public void skipTimesSaveAndApplyPerSeries() throws Exception {
        // Empty base path, so the second server below is the same origin with /other added.
        JellyfinServer server = new JellyfinServer("", "demo", "pw");
        JellyfinServer.Item series = server.addSeries("Dark");
        JellyfinServer.Item episode = server.addItem("Episode", "第2集", series);
        JellyfinWebActivity web = Robolectric.buildActivity(JellyfinWebActivity.class).setup().get();
        idle();
        // Connects directly, skipping the address dialog.
        web.connectToServer(server.address());
        String token = signIn(server);
        // What the page's script reports when asked: the open episode's id, a playing video, the
        // token and the user id; the series is looked up from the episode.
        JSONObject pageInfo = new JSONObject().put("itemId", episode.id).put("hasVideo", true).put("token", token).put("userId", server.userId);
        // A long press on the page opens its menu; the skip item asks the page which episode is open, then shows the series' dialog.
        shadowOf(web.webView).getOnLongClickListener().onLongClick(web.webView);
        // Item 0 of the long-press popup is the skip item.
        MenuItem skip = ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0);
        assertEquals("跳片头片尾", skip.getTitle().toString());
        ((MenuItemImpl) skip).invoke();
        pageReplies(web, pageInfo);
        // The series lookup runs off the main thread, so the test waits until the dialog with the
        // save button appears.
        await(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "保存") != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup inputs = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) inputs.getChildAt(1)).setText("901");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, web.getSkipSeconds(series.id, ":intro"));
        ((EditText) inputs.getChildAt(1)).setText("90");
        ((EditText) inputs.getChildAt(2)).setText("60");
        // The same dialog stays usable; 90 and 60 are saved for the series, read back with the
        // ":intro" suffix.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(90, web.getSkipSeconds(series.id, ":intro"));
        // The key ignores the case of the series id, and another server keeps its own settings.
        String key = web.seriesPrefsKey(series.id);
        assertEquals(key, web.seriesPrefsKey(series.id.toUpperCase()));
        // The key has a fixed length of 50, whatever the series id.
        assertEquals(50, key.length());
        // Playing the episode: the poll finds its series and seeks past the intro, and later past the outro.
        JSONObject playing = new JSONObject().put("id", episode.id).put("playing", true).put("time", 5).put("duration", 1500);
        // The first poll reply, at 5 s of 1500 s, starts the series lookup; pageReplies answers it
        // and await waits for both times to load.
        new JellyfinScriptCallback(web, 1).onReceiveValue(JSONObject.quote(playing.toString()));
        pageReplies(web, pageInfo);
        await(() -> web.introSeconds == 90 && web.outroSeconds == 60);
        new JellyfinScriptCallback(web, 1).onReceiveValue(JSONObject.quote(playing.toString()));
        // At 5 s, before the 90 s intro end, the next poll seeks to 90.
        assertTrue(shadowOf(web.webView).getLastEvaluatedJavascript().contains("Math.max(0,90.0)"));
        new JellyfinScriptCallback(web, 1).onReceiveValue(JSONObject.quote(playing.put("time", 1445).toString()));
        // At 1445 s, within the last 60 s (1500 − 60 = 1440), it seeks to 1499.7, 0.3 s before the
        // end.
        assertTrue(shadowOf(web.webView).getLastEvaluatedJavascript().contains("Math.max(0,1499.7)"));
        web.connectToServer(server.address() + "/other");
        // Another base gives another key, so this server has no skip time saved.
        assertFalse(key.equals(web.seriesPrefsKey(series.id)));
        assertEquals(0, web.getSkipSeconds(series.id, ":intro"));
        server.stop();
    }
}
