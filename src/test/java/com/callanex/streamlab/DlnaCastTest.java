/*
 * Casts a playing channel from MainActivity to a DlnaRenderer on loopback, found through the SSDP
 * address in the streamlab.ssdp system property. Each test checks the renderer's side: transport
 * URI, DIDL metadata and transport state through pause, resume and stop. The loopback server
 * supplies a playlist whose title and URL need XML escaping, a playlist whose entry points at a
 * private router address, a body one byte over 512 KiB, and a media playlist for every other path.
 * It also records requests it receives as a proxy. playing loads and starts a playlist, menu picks
 * a cast-menu item, and search runs a DLNA search and reports whether the named device was listed.
 */
package com.callanex.streamlab;

import static com.callanex.streamlab.PlaylistSourcesTest.find;
import static com.callanex.streamlab.PlaylistSourcesTest.launch;
import static com.callanex.streamlab.PlaylistSourcesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DlnaRenderer;

/** Casting a channel to the DLNA renderer stand-in from MainActivity, and the SSDP/description rules. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DlnaCastTest {
    /**
     * A private address that is never opened directly. In the router test a ProxySelector sends
     * its requests to the loopback server.
     */
    static final String ROUTER = "http://192.168.7.1/cgi-bin/remote-proxy.m3u8";
    HttpServer server;
    String base;
    /** Requests this server took as the HTTP proxy of a private address. */
    final List<String> proxied = new CopyOnWriteArrayList<>();

    @Before
    public void serve() throws Exception {
        GoogleCastTest.freshRouter();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A request URI with a host is the absolute form a client sends to a proxy, so only
            // proxied requests are recorded.
            if (exchange.getRequestURI().getHost() != null) proxied.add(exchange.getRequestURI().toString());
            // The title holds &, < and >, and the stream URL holds & between query parameters, so
            // both must be escaped in the DIDL.
            byte[] body = path.equals("/tv.m3u") ? ("#EXTM3U\n#EXTINF:-1,新闻 & <体育>\n" + base + "/live.m3u8?id=1&q=2\n").getBytes(StandardCharsets.UTF_8)
                    : path.equals("/router.m3u") ? ("#EXTM3U\n#EXTINF:-1,路由器\n" + ROUTER + "?url=http://cdn.example/live.m3u8\n").getBytes(StandardCharsets.UTF_8)
                    : path.equals("/big.xml") ? new byte[512 * 1024 + 1] : "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6,\ns.ts\n".getBytes(StandardCharsets.UTF_8);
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

    MainActivity playing(String playlist) throws Exception {
        MainActivity a = launch();
        SourceEntry source = new SourceEntry("playlist", base + playlist, "tv");
        a.playlistStore.addSource(source.kind, source.label, source.detail);
        a.useSource(source);
        waitFor(() -> a.channels.size() == 1);
        // Started the way playChannel starts it.
        a.currentChannel = a.channels.get(0);
        // startPlayback is called after setting currentChannel, the same order playChannel uses.
        a.startPlayback(0, true);
        return a;
    }

    static void menu(MainActivity a, int item) {
        find(a.getWindow().getDecorView(), "投屏").performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    /** Cast menu -> DLNA search; true when the device list came up with `name`. */
    static boolean search(MainActivity a, String name) throws Exception {
        // Item 1 starts the DLNA search, whose progress dialog must name the search. After it
        // closes, the newest dialog must be a different, showing dialog that lists the name; when
        // no devices are found no list appears and false is returned.
        menu(a, 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(find(progress.getWindow().getDecorView(), "搜索 DLNA 设备"));
        waitFor(() -> !progress.isShowing());
        Dialog list = ShadowDialog.getLatestDialog();
        return list != progress && list.isShowing() && find(list.getWindow().getDecorView(), name) != null;
    }

    static void playPause(MainActivity a) {
        ArrayList<View> found = new ArrayList<>();
        // The play/pause control is found by its content description, not by visible text.
        a.getWindow().getDecorView().findViewsWithText(found, "播放 / 暂停", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    @Test
    public void castsTheChannelToTheRendererPausesAndStops() throws Exception {
        DlnaRenderer tv = new DlnaRenderer("卧室电视");
        // Points discovery at the renderer's own SSDP address instead of multicast.
        System.setProperty("streamlab.ssdp", tv.ssdpAddress());
        MainActivity a = playing("/tv.m3u");
        assertTrue(search(a, "卧室电视"));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        waitFor(() -> a.dlnaDevice != null);
        assertEquals("DLNA · 接收端报告播放中 · 卧室电视", a.castStatusLabel.getText().toString());
        // The renderer receives the stream URL unescaped, with both query parameters.
        assertEquals(base + "/live.m3u8?id=1&q=2", tv.currentUri());
        assertEquals("PLAYING", tv.transportState());
        // The DIDL was escaped for itself and again inside the SOAP body, so the renderer reads it intact.
        assertTrue(tv.currentMetadata(), tv.currentMetadata().contains("<dc:title>新闻 &amp; &lt;体育&gt;</dc:title>"
                + "<upnp:class>object.item.videoItem</upnp:class><res protocolInfo=\"http-get:*:application/x-mpegURL:*\">"
                + base + "/live.m3u8?id=1&amp;q=2</res>"));
        playPause(a);
        waitFor(() -> a.dlnaPaused && tv.transportState().equals("PAUSED_PLAYBACK"));
        playPause(a);
        waitFor(() -> !a.dlnaPaused && tv.transportState().equals("PLAYING"));
        // While casting, the menu's third item is 停止投屏并回到手机.
        menu(a, 2);
        waitFor(() -> tv.transportState().equals("STOPPED"));
        assertNull(a.dlnaDevice);
        // The stop hands on to what follows it: the cast dialog.
        waitFor(() -> a.castDialog != null && a.castDialog.isShowing());
        // No channel is a router entry, so no proxy endpoint is offered.
        assertEquals("", a.findRemoteProxyUrl());
        tv.close();
    }

    @Test
    public void aRouterChannelGivesTheProxyEndpointAndItsStopReleasesTheCastAddress() throws Exception {
        DlnaRenderer tv = new DlnaRenderer("卧室电视");
        System.setProperty("streamlab.ssdp", tv.ssdpAddress());
        // No private address is opened: what goes to one reaches this test's server as its HTTP proxy.
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                // Hosts starting with 192.168. go through the loopback server as an HTTP proxy,
                // and all others connect directly. The previous selector is restored in finally.
                return Collections.singletonList(uri.getHost().startsWith("192.168.") ? new Proxy(Proxy.Type.HTTP, server.getAddress()) : Proxy.NO_PROXY);
            }

            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            MainActivity a = playing("/router.m3u");
            // The proxy endpoint is the router entry's URL without its query string.
            assertEquals(ROUTER, a.findRemoteProxyUrl());
            assertTrue(search(a, "卧室电视"));
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
            waitFor(() -> a.dlnaDevice != null);
            String channel = ROUTER + "?url=http://cdn.example/live.m3u8";
            assertEquals(channel, tv.currentUri());
            menu(a, 2);
            waitFor(() -> a.castDialog != null && a.castDialog.isShowing());
            // Stopping calls the router address again with the channel URL plus &release=1, and
            // that request reaches the proxy.
            assertTrue(proxied.toString(), proxied.contains(channel + "&release=1"));
        } finally {
            ProxySelector.setDefault(system);
            tv.close();
        }
    }

    @Test
    public void descriptionWithDtdAndSoapFaultAreRefused() throws Exception {
        DlnaRenderer tv = new DlnaRenderer("旧电视", "video/mp4");
        System.setProperty("streamlab.ssdp", tv.ssdpAddress());
        // A description with a DOCTYPE and entity declaration is refused. It still counts as one
        // description response, but no receiver is listed and a toast points to the other cast
        // options.
        tv.descriptionPrologue = "<!DOCTYPE root [<!ENTITY n \"旧电视\">]>";
        MainActivity a = playing("/tv.m3u");
        assertTrue(!search(a, "旧电视"));
        assertEquals("未发现 DLNA 接收端，可尝试 Google Cast 或系统屏幕投放", ShadowToast.getTextOfLatestToast());
        assertEquals("搜索完成 / 接收端=0 / 描述响应=1", CastController.statusText);
        // With the prologue cleared, the same renderer is found and listed.
        tv.descriptionPrologue = "";
        assertTrue(search(a, "旧电视"));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // The renderer plays no HLS: SetAVTransportURI answers UPnP fault 714.
        waitFor(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "DLNA 投放失败") != null);
        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // The failure dialog names the exception class and the fault code. The renderer is left
        // with no URI, and no device is kept.
        assertTrue(message, message.startsWith("异常：IOException") && message.contains("SOAP fault 714"));
        assertEquals("", tv.currentUri());
        assertNull(a.dlnaDevice);
        tv.close();
    }

    @Test
    public void searchKeepsRepliesWhoseLocationIsTheSenderAndDescriptionsUpTo512KiB() throws Exception {
        DlnaRenderer tv = new DlnaRenderer("客厅电视");
        // A UDP socket stands at the SSDP address so the test controls every reply to the single
        // M-SEARCH.
        DatagramSocket responder = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        System.setProperty("streamlab.ssdp", "127.0.0.1:" + responder.getLocalPort());
        String[] search = new String[1];
        Thread answer = new Thread(() -> {
            try {
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                responder.receive(packet);
                search[0] = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                // Header names are matched without regard to case, and lines with no colon or an
                // empty name are skipped. The five replies cover an ftp location, a valid location
                // with junk lines, the same location again, a location on another host, and the
                // oversized description.
                for (String location : new String[]{"LOCATION: ftp://127.0.0.1/description.xml", "location: " + tv.location() + "\r\nno colon\r\n: x", "LOCATION: " + tv.location(),
                        "LOCATION: " + tv.location().replace("127.0.0.1", "127.0.0.2"), "Location: " + base + "/big.xml"}) {
                    byte[] reply = ("HTTP/1.1 200 OK\r\n" + location + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                    responder.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException ignored) {
            }
        });
        answer.start();
        // discoverDevices returns after the search ends. The M-SEARCH it sends must carry MX 2 and
        // the MediaRenderer search target.
        ArrayList<DlnaDevice> devices = CastController.discoverDevices();
        assertTrue(search[0], search[0].startsWith("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\n"
                + "ST: urn:schemas-upnp-org:device:MediaRenderer:1"));
        assertEquals(1, devices.size());
        assertEquals("客厅电视", devices.get(0).name);
        // The control URL is resolved against the description's location.
        assertEquals(tv.location().replace("/description.xml", "/upnp/control/AVTransport1"), devices.get(0).controlUrl);
        // The malformed reply and the one naming another host are dropped; the repeated one collapses; the oversized
        // description yields no device.
        assertEquals("搜索完成 / 接收端=1 / 描述响应=2", CastController.statusText);
        try {
            // Fetching the oversized description directly throws IOException with this message
            // instead of returning a device.
            CastController.fetchDevice(base + "/big.xml");
            throw new AssertionError("read");
        } catch (IOException e) {
            assertEquals("device description too large", e.getMessage());
        }
        responder.close();
        tv.close();
    }
}
