/*
 * Drives casting from MainActivity through CastPickerActivity, from the menu button, through the
 * device list, to the activity result, and checks the remote session state and the status label.
 * It also checks the router-proxy rules in UrlUtil.buildProxyUrl, AppInitializer.selectPlaybackUrl
 * and CastController.prepareMedia. A local HTTP server supplies a two-channel playlist whose
 * second entry returns 404, router CGI replies taken from routerReply, and a minimal media
 * playlist for every other path. The androidx router is reset before each test because it is held
 * in a static field.
 */
package com.callanex.streamlab;

import static com.callanex.streamlab.PlaylistSourcesTest.find;
import static com.callanex.streamlab.PlaylistSourcesTest.launch;
import static com.callanex.streamlab.PlaylistSourcesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Casting a channel to the Cast stand-in's receiver from MainActivity, and the router entry rules. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GoogleCastTest {
    HttpServer server;
    String base;
    /**
     * Body returned for any /cgi-bin/ path. Tests change it before each prepareMedia call.
     */
    String routerReply = "";

    @Before
    public void serve() throws Exception {
        // Runs before the server and the activity exist, so no router from an earlier test is
        // picked up.
        GoogleCastTest.freshRouter();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Routes by path. /tv.m3u lists a working channel and a /gone channel, /cgi-bin/ paths
            // return routerReply, and every other path gets a one-segment media playlist.
            byte[] body = (path.equals("/tv.m3u") ? "#EXTM3U\n#EXTINF:-1,新闻台\n" + base + "/live.m3u8\n#EXTINF:-1,坏台\n" + base + "/gone.m3u8\n"
                    : path.startsWith("/cgi-bin/") ? routerReply : "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6,\nseg.ts\n").getBytes(StandardCharsets.UTF_8);
            // /gone answers 404 so channel 1 fails to load, and /cgi-bin/busy answers 503 with
            // routerReply as the reason text.
            exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : path.startsWith("/cgi-bin/busy") ? 503 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("streamlab.ssdp", "127.0.0.1:9");
    }

    /**
     * androidx's media router lives for the process while each test gets a new application whose
     * framework router is reset, so every test starts with a new androidx router.
     */
    static void freshRouter() throws ReflectiveOperationException {
        // Clearing sGlobal makes the next MediaRouter use build a new global router bound to the
        // current application.
        java.lang.reflect.Field global = androidx.mediarouter.media.MediaRouter.class.getDeclaredField("sGlobal");
        global.setAccessible(true);
        global.set(null, null);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** The playlist loaded and channel `index` playing on the phone (started behind the licence check). */
    MainActivity playing(int index) throws Exception {
        MainActivity a = launch();
        SourceEntry source = new SourceEntry("playlist", base + "/tv.m3u", "tv");
        a.playlistStore.addSource(source.kind, source.label, source.detail);
        a.useSource(source);
        // Waits until both entries from /tv.m3u are loaded before a channel is chosen by index.
        waitFor(() -> a.channels.size() == 2);
        a.currentChannel = a.channels.get(index);
        a.startPlayback(0, true);
        return a;
    }

    /** Cast menu item `item` -> CastPickerActivity, as started for request 13. */
    static CastPickerActivity openPicker(MainActivity a, int item) {
        // Opens the cast menu, picks the given item, and builds the picker from the intent the
        // activity started for a result, so the picker sees the same extras.
        find(a.getWindow().getDecorView(), "投屏").performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        CastPickerActivity picker = Robolectric.buildActivity(CastPickerActivity.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return picker;
    }

    static void answer(MainActivity a, CastPickerActivity picker) throws Exception {
        waitFor(picker::isFinishing);
        // Waits for the picker to finish, then hands its result code and data back to
        // MainActivity. Robolectric matches the intent against the earlier startActivityForResult
        // call to deliver it under that request code.
        shadowOf(a).receiveResult(new Intent(a, CastPickerActivity.class), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void castsTheChannelToTheReceiverPausesLocalPlaybackAndStops() throws Exception {
        MainActivity a = playing(0);
        CastPickerActivity picker = openPicker(a, 0);
        find(picker.deviceList, "客厅电视").performClick();
        answer(a, picker);
        CastSession session = CastSessionManager.getCastSession(a);
        // The receiver must have loaded the channel's own URL, and the phone's player is paused
        // while casting.
        assertEquals(base + "/live.m3u8", session.getRemoteMediaClient().getMediaInfo().getContentId());
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, session.getRemoteMediaClient().getMediaStatus().getPlayerState());
        assertEquals("Google Cast · 接收端报告播放中", a.castStatusLabel.getText().toString());
        assertFalse(a.player.getPlayWhenReady());
        // While casting the menu offers 停止投屏并回到手机.
        find(a.getWindow().getDecorView(), "投屏").performClick();
        // Item 2 of the cast menu while a session is active stops casting. The test waits for the
        // session to clear and then expects the receiver to be idle and the activity not busy.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        waitFor(() -> CastSessionManager.getCastSession(a) == null);
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, session.getRemoteMediaClient().getMediaStatus().getPlayerState());
        assertFalse(a.busy);
    }

    @Test
    public void rejectedLoadReportsTheFailureAndDlnaTakesOver() throws Exception {
        MainActivity a = playing(1);
        CastPickerActivity picker = openPicker(a, 0);
        find(picker.deviceList, "客厅电视").performClick();
        answer(a, picker);
        // Channel 1 points at /gone, which answers 404. The label must show the failure code, and
        // local playback is restored.
        waitFor(() -> a.castStatusLabel.getText().toString().equals("Google Cast · 投放失败（-6）"));
        assertEquals("投屏失败，已恢复本机播放", ShadowToast.getTextOfLatestToast());
        assertTrue(CastSessionManager.mediaStatus.contains("接收端拒绝媒体加载"));
        // 改用 DLNA in the picker hands over to the DLNA search.
        picker = openPicker(a, 0);
        // A failed connection stays shown when the route list refreshes.
        picker.sessionListener.onSessionStartFailed(null, com.google.android.gms.cast.CastStatusCodes.TIMEOUT);
        // The refresh must keep the failure text rather than replace it with the plain route list.
        picker.refreshDevices();
        assertTrue(picker.statusText.getText().toString().startsWith("电视连接失败（代码 15，连接超时）"));
        find(picker.getWindow().getDecorView(), "改用 DLNA").performClick();
        answer(a, picker);
        android.app.Dialog search = ShadowDialog.getLatestDialog();
        assertTrue(find(search.getWindow().getDecorView(), "搜索 DLNA 设备") != null);
        // The DLNA search dialog must close on its own within the waitFor deadline.
        waitFor(() -> !search.isShowing());
    }

    @Test
    public void routerEntryRules() throws Exception {
        String router = "http://192.168.1.1/cgi-bin/remote-proxy.m3u8", remote = "http://tv.example.com/a.m3u8";
        // The remote URL is percent-encoded whole into the single url parameter of the router
        // script.
        assertEquals(router + "?url=http%3A%2F%2Ftv.example.com%2Fa.m3u8", UrlUtil.buildProxyUrl(router, remote, "", ""));
        // A remote with its own query reaches the proxy whole, as one url parameter.
        String query = remote + "?id=1&token=2";
        assertEquals(query, android.net.Uri.parse(UrlUtil.buildProxyUrl(router, query, "", "")).getQueryParameter("url"));
        assertEquals(router.replace("192.168.1.1", "172.20.0.9") + "?url=" + android.net.Uri.encode(remote),
                UrlUtil.buildProxyUrl(router.replace("192.168.1.1", "172.20.0.9"), remote, "", ""));
        // Rejected routers: a public address, an address outside the private block, a different
        // script name, a router URL that already has a query, and one with user info.
        for (String local : new String[]{"http://8.8.8.8/cgi-bin/remote-proxy.m3u8", "http://172.32.0.1/cgi-bin/remote-proxy.m3u8",
                "http://10.0.0.1/cgi-bin/channel.m3u8", router + "?x=1", "http://u:p@10.0.0.1/cgi-bin/remote-proxy.m3u8"}) {
            assertEquals(local, "", UrlUtil.buildProxyUrl(local, remote, "", ""));
        }
        // Rejected targets: private, loopback, unspecified and IPv6 loopback hosts, a local port,
        // and a URL with user info. None of these is sent through the proxy.
        for (String target : new String[]{"http://10.1.2.3/a.m3u8", "http://localhost/a", "http://127.0.0.1:8767/all.m3u", "http://u:p@tv.example.com/a",
                "http://127.0.0.2/a", "http://[::1]:8767/a", "http://0.0.0.0/a"}) {
            assertEquals(target, "", UrlUtil.buildProxyUrl(router, target, "", ""));
        }
        // A non-empty third or fourth argument also yields an empty result, so requests that need
        // those values are not proxied.
        assertEquals("", UrlUtil.buildProxyUrl(router, remote, "Box/2", ""));
        assertEquals("", UrlUtil.buildProxyUrl(router, remote, "", "http://ref.example/"));

        // A master that only wraps one variant of the same CGI family plays the variant.
        String master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nchannel-proxy.m3u8?id=1\n";
        String media = "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6,\ns1.ts\n";
        String entry = "http://192.168.1.1/cgi-bin/channel.m3u8?id=1", variant = "http://192.168.1.1/cgi-bin/channel-proxy.m3u8?id=1";
        // The variant is chosen only when the master has a bare BANDWIDTH line, the variant is on
        // the same host, and the last flag is false. A CODECS attribute, another host or a true
        // last flag each keep the entry URL.
        assertEquals(variant, AppInitializer.selectPlaybackUrl(entry, entry, master, true, variant, media, true, false));
        assertEquals(entry, AppInitializer.selectPlaybackUrl(entry, entry, master.replace("800000", "800000,CODECS=\"avc1\""), true, variant, media, true, false));
        assertEquals(entry, AppInitializer.selectPlaybackUrl(entry, entry, master, true, variant.replace("192.168.1.1", "192.168.1.2"), media, true, false));
        assertEquals(entry, AppInitializer.selectPlaybackUrl(entry, entry, master, true, variant, media, true, true));

        // The router's compatible playlist: its 503 reasons, and a header without segments, send nothing to the TV.
        DlnaDevice tv = new DlnaDevice("电视", "http://127.0.0.1:9/ctl", "urn:schemas-upnp-org:service:AVTransport:1");
        ChannelInfo channel = new ChannelInfo("新闻台", remote, "", "", "未分组", "");
        StreamOptions compat = new StreamOptions();
        compat.hasVideo = true;
        // The busy path makes the server answer 503 with the reason in routerReply, and each
        // reason maps to its own status text.
        compat.source = base + "/cgi-bin/busy/remote-proxy.m3u8?url=" + remote;
        routerReply = "Compatibility slot busy";
        assertFails(tv, channel, compat, "compatible playlist HTTP 503", "兼容转码名额已占用");
        routerReply = "Manager is restarting";
        assertFails(tv, channel, compat, "compatible playlist HTTP 503", "兼容服务正在重启");
        compat.source = base + "/cgi-bin/remote-proxy.m3u8?url=" + remote;
        // A header with a target duration but no segments counts as a playlist that is not ready.
        routerReply = "#EXTM3U\n#EXT-X-TARGETDURATION:6\n";
        assertFails(tv, channel, compat, "compatible media playlist not ready", "兼容媒体清单缺少有效分片");
    }

    static void assertFails(DlnaDevice tv, ChannelInfo channel, StreamOptions options, String error, String status) throws Exception {
        try {
            // The cancel flag always reports false, so preparation runs through to its own
            // failure.
            CastController.prepareMedia(tv, channel, options, new CancelFlagWrapper((Toggleable) () -> false));
            // Thrown outside the IOException catch, so a successful preparation fails the test
            // instead of passing silently.
            throw new AssertionError("prepared");
        } catch (java.io.IOException e) {
            assertEquals(error, e.getMessage());
            // The status must carry the reason and also state that no play command has been sent
            // to the TV yet.
            assertTrue(CastController.statusText, CastController.statusText.contains(status + "；尚未向电视发送播放命令"));
        }
    }
}
