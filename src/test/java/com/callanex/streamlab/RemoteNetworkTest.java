/*
 * Robolectric tests of remote networking: remoteNetworkJob walks the whole job through
 * RemoteNetworkActivity and RemoteVpnService, routerFramesIpv4OverEthernet drives ArpProxyRouter
 * alone, and remoteNetworkRules checks config limits, interface settings and identity files. The
 * Vpn and Tun shadows let the service protect sockets and establish an interface that is really a
 * temporary file, so the test appends packets to that file and reads back what the engine writes.
 * Tun's fields are static and shared by all tests, so each test sets the file and clears the
 * settings before an engine configures the interface. Loopback UDP sockets act as the network root
 * on port 9993 and as the WireGuard peer, and exchange packets built by ipv4 and wire.
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.view.View;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RemoteNetworkTest.Vpn.class, RemoteNetworkTest.Tun.class})
public class RemoteNetworkTest {
    /** Robolectric's VpnService protects only stream sockets; a datagram socket is protected the same way. Consent is given. */
    @Implements(VpnService.class)
    public static class Vpn extends ShadowVpnService {
        @Implementation protected static Intent prepare(Context context) { return null; }
        @Implementation protected boolean protect(DatagramSocket socket) { return true; }
    }

    /**
     * Robolectric's Builder gives no interface: the settings are recorded, and a file stands for the interface (its own
     * descriptor, as Robolectric's ParcelFileDescriptor cannot close on this JDK).
     */
    @Implements(VpnService.Builder.class)
    public static class Tun {
        /**
         * Each Builder call of the service appends one line here in call order; the list is
         * static, so it outlives builders and tests, and tests clear it before an engine
         * configures the interface.
         */
        static final List<String> settings = new ArrayList<>();
        static File file;
        @RealObject VpnService.Builder builder;
        @Implementation protected VpnService.Builder setMtu(int mtu) { settings.add("mtu " + mtu); return builder; }
        @Implementation protected VpnService.Builder addAllowedApplication(String app) { settings.add("app " + app); return builder; }
        @Implementation protected VpnService.Builder addAddress(String a, int p) { settings.add("address " + a + "/" + p); return builder; }
        @Implementation protected VpnService.Builder addRoute(String a, int p) { settings.add("route " + a + "/" + p); return builder; }
        @Implementation protected ParcelFileDescriptor establish() throws IOException {
            // The returned descriptor reads and writes this RandomAccessFile, and close() closes
            // it, so the interface the service holds is the temporary file itself: bytes the test
            // appends reach the engine, and bytes the engine writes land in the file.
            RandomAccessFile tun = new RandomAccessFile(file, "rw");
            FileDescriptor fd = tun.getFD();
            return new ParcelFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)) {
                @Override public FileDescriptor getFileDescriptor() { return fd; }
                @Override public void close() throws IOException { tun.close(); }
            };
        }
    }

    // NETWORK has the same hex digits as the network ID typed at the start of remoteNetworkJob,
    // and wire writes it as the first 8 bytes of every datagram; only the low 48 bits of PEER_MAC
    // go on the wire.
    static final long NETWORK = 0x8056c2e21c000001L, PEER_MAC = 0x32aabbccddeeL;
    static final int PEER_IP = 0x0a0100c8; // 10.1.0.200, in the stand-in controller's 10.1.0.0/24

    // Builds a minimal IPv4 packet of size bytes: 0x45 (version 4, 20-byte header), a total-length
    // field fixed at 28, source and destination at offsets 12 and 16, all else zero. With size 46
    // the buffer carries 18 bytes past the stated length, which is how the tests make padded
    // frames.
    static byte[] ipv4(int src, int dst, int size) {
        return ByteBuffer.allocate(size).put(0, (byte) 0x45).putShort(2, (short) 28).putInt(12, src).putInt(16, dst).array();
    }

    // Lays out a datagram as the tests expect it: 8-byte network ID, then the destination and
    // source MACs as the low 6 bytes of each long, a 2-byte type, then the payload from offset 22.
    // For example wire(PEER_MAC, m, 0x0800, p) holds 0x32aabbccddee at bytes 8 to 13 and 0x0800 at
    // bytes 20 and 21.
    static byte[] wire(long dst, long src, int type, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(22 + payload.length).putLong(NETWORK);
        b.put(ByteBuffer.allocate(8).putLong(dst).array(), 2, 6).put(ByteBuffer.allocate(8).putLong(src).array(), 2, 6);
        return b.putShort((short) type).put(payload).array();
    }

    // Blocks for one datagram of up to 2048 bytes; the sockets used here have a 10 s timeout, so a
    // missing packet fails the test with a SocketTimeoutException instead of hanging it.
    static DatagramPacket receive(DatagramSocket socket) throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        socket.receive(packet);
        return packet;
    }

    /** Behind the licence check: ZeroTier joins and carries frames both ways, WireGuard handshakes, disconnect stops. */
    @Test
    public void remoteNetworkJob() throws Exception {
        RemoteNetworkActivity screen = Robolectric.buildActivity(RemoteNetworkActivity.class).setup().get();
        View root = screen.getWindow().getDecorView();
        screen.ztNetworkIdInput.setText("8056C2E21C000001");
        Ui.tap(root, "保存并连接 ZeroTier");
        assertEquals("8056c2e21c000001", screen.getSharedPreferences("remote_network", 0).getString("zt_network", ""));
        Intent connect = shadowOf(screen).getNextStartedService();
        assertEquals("zerotier", connect.getStringExtra("mode"));
        // This start runs the real create and onStartCommand; no licence is recorded in the test,
        // so the service shows the lock message and stops itself, and destroy() then releases it.
        ServiceController<RemoteVpnService> refused = Robolectric.buildService(RemoteVpnService.class, connect).create().startCommand(0, 1);
        Ui.idle(1000);
        assertTrue(screen.statusView.getText().toString().contains("远程组网已锁定，请联网验证首次24小时试用或终身套餐"));
        assertTrue(shadowOf(refused.get()).isStoppedBySelf());
        refused.destroy();

        // Port 0 takes any free loopback port; this socket answers as the WireGuard peer, and its
        // port replaces 51820 in the imported config so the handshake is sent here.
        DatagramSocket home = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        home.setSoTimeout(10000);
        File conf = new File(screen.getCacheDir(), "home.conf");
        Files.write(conf.toPath(), RemoteNetworkActivityTest.CONF.replace("127.0.0.1:51820", "127.0.0.1:" + home.getLocalPort()).getBytes(StandardCharsets.UTF_8));
        Ui.tap(root, "从文件导入 .conf");
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(conf)));
        Ui.waitFor(() -> screen.wireGuardReady);
        assertTrue(screen.wireGuardStatusView.getText().toString().contains("地址：10.192.122.3/32"));

        // Behind the check, as onStartCommand and DeferredActionTask go on once hasFullAccess has passed. The service is
        // not created: its 2 s tick re-checks the licence and would end the connection.
        ServiceController<RemoteVpnService> controller = Robolectric.buildService(RemoteVpnService.class);
        RemoteVpnService service = controller.get();
        // establish() in Tun opens this file, so it is set before the engine is built; the
        // settings list is cleared because it is static and may still hold lines from an earlier
        // start.
        Tun.file = File.createTempFile("tun", null);
        Tun.settings.clear();
        // A fixed port on loopback: the bind throws if 9993 is already taken on the machine
        // running the tests.
        DatagramSocket root9993 = new DatagramSocket(9993, InetAddress.getLoopbackAddress()); // the stand-in's root
        root9993.setSoTimeout(10000);
        // onStartCommand never runs for this service, so the start ID, connecting flag and mode it
        // would set are written directly.
        service.latestStartId = 1;
        RemoteVpnService.connecting = true;
        RemoteVpnService.activeMode = "zerotier";
        service.zeroTierEngine = new ZtEngine(service, "8056c2e21c000001", service);
        // The engine's thread writes the status text, then its detail.
        Ui.waitFor(() -> RemoteVpnService.statusText.equals("ZeroTier · 隧道已建立") && RemoteVpnService.statusDetail.contains("10.1.0."));
        // The host part comes from the node ID as 2 + nodeId % 250, so it lies between 2 and 251;
        // a node ID of 0x1f5 (501) gives 501 % 250 = 1, so 10.1.0.3.
        String address = "10.1.0." + (2 + service.zeroTierEngine.nodeId() % 250);
        // The MTU is set first, then the interface is limited to this package, then the address
        // and its /24 route.
        assertEquals(Arrays.asList("mtu 2800", "app " + service.getPackageName(), "address " + address + "/24", "route 10.1.0.0/24"), Tun.settings);
        assertTrue(RemoteVpnService.statusDetail.contains(address));
        int own = ArpProxyRouter.parseAddress(address);

        // Out: a packet of the app goes to the peer after ARP resolves it through the wire.
        byte[] out = ipv4(own, PEER_IP, 28);
        // Appending writes after everything already in the file, as an app's packet would enter
        // the interface; the engine reads it through its own descriptor on the same file.
        try (FileOutputStream tun = new FileOutputStream(Tun.file, true)) {
            tun.write(out);
        }
        // The peer's MAC is not yet known, so the first datagram at the root is an ARP request,
        // not the packet.
        DatagramPacket request = receive(root9993);
        ByteBuffer arp = ByteBuffer.wrap(request.getData(), 0, request.getLength());
        // Bytes 12 to 19 are read as one long and masked to 48 bits, which leaves bytes 14 to 19,
        // the source MAC of the engine's frame.
        long ownMac = arp.getLong(12) & 0xffffffffffffL;
        assertEquals(0x0806, arp.getShort(20));
        // Inside the ARP payload at offset 22, the opcode sits at +6 (1 is a request) and the
        // target IPv4 address at +24.
        assertEquals(1, arp.getShort(22 + 6));
        assertEquals(PEER_IP, arp.getInt(22 + 24));
        byte[] reply = wire(ownMac, PEER_MAC, 0x0806, ArpProxyRouter.buildArpFrame(2, PEER_IP, own, PEER_MAC, ownMac));
        root9993.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
        // The ARP reply releases the queued packet, which must match byte for byte: type 0x0800,
        // PEER_MAC as destination, the engine's MAC as source.
        DatagramPacket sent = receive(root9993);
        assertArrayEquals(wire(PEER_MAC, ownMac, 0x0800, out), Arrays.copyOf(sent.getData(), sent.getLength()));
        // In: a padded packet from the peer reaches the interface trimmed to its IPv4 length.
        long before = Tun.file.length();
        byte[] in = wire(ownMac, PEER_MAC, 0x0800, ipv4(PEER_IP, own, 46));
        root9993.send(new DatagramPacket(in, in.length, request.getSocketAddress()));
        // The frame's buffer is 46 bytes but its length field says 28, so the 18 trailing bytes
        // are dropped and the file grows by exactly 28.
        Ui.waitFor(() -> Tun.file.length() == before + 28);
        byte[] tunBytes = Files.readAllBytes(Tun.file.toPath());
        assertArrayEquals(ipv4(PEER_IP, own, 28), Arrays.copyOfRange(tunBytes, (int) before, tunBytes.length));
        root9993.close();

        // WireGuard with the imported config: the previous tunnel is torn down, the peer answers the handshake.
        service.teardown();
        assertEquals(null, service.zeroTierEngine);
        service.latestStartId = 2;
        RemoteVpnService.activeMode = "wireguard";
        GoBackend backend = new GoBackend(service.getApplicationContext());
        Tunnel tunnel = new ServiceTunnel(service, 2, 1);
        service.wireGuardBackend = backend;
        service.wireGuardTunnel = tunnel;
        backend.setState(tunnel, Tunnel.State.UP, new RemoteConfigStore(service, 1).loadConfig());
        // 148 bytes is the size of a WireGuard handshake initiation message; the 92 sent back is
        // the size of a handshake response.
        DatagramPacket initiation = receive(home);
        assertEquals(148, initiation.getLength());
        home.send(new DatagramPacket(new byte[92], 92, initiation.getSocketAddress()));
        Ui.waitFor(() -> backend.getStatistics(tunnel).peers().length > 0
                && backend.getStatistics(tunnel).peer(backend.getStatistics(tunnel).peers()[0]).latestHandshakeEpochMillis() > 0);
        Statistics stats = backend.getStatistics(tunnel);
        long handshake = stats.peer(stats.peers()[0]).latestHandshakeEpochMillis();
        // Health follows the handshake age: up to 180 s is healthy.
        VpnStatusTask.refresh(service, handshake + 180_999);
        assertEquals("WireGuard · 最近握手正常", RemoteVpnService.statusText);
        assertEquals(92, RemoteVpnService.bytesIn);
        assertEquals(148, RemoteVpnService.bytesOut);
        VpnStatusTask.refresh(service, handshake + 181_000);
        assertEquals("WireGuard · 隧道保留，最近未握手", RemoteVpnService.statusText);
        home.close();

        Ui.tap(root, "断开");
        // The disconnect intent is delivered to the same, never-created service with start ID 3,
        // later than the 2 set above.
        controller.withIntent(shadowOf(screen).getNextStartedService()).startCommand(0, 3);
        Ui.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(Tunnel.State.DOWN, backend.getState(tunnel));
        assertEquals("未连接", RemoteVpnService.statusText);
        assertFalse(RemoteVpnService.connecting);
    }

    /** ARP/IPv4 framing of the router: multicast and broadcast go direct, unicast waits for ARP of the next hop. */
    @Test
    public void routerFramesIpv4OverEthernet() {
        List<String> frames = new ArrayList<>();
        ArrayList<Integer> own = new ArrayList<>(Arrays.asList(0x0a010007));
        ArrayList<CidrEntry> routes = new ArrayList<>(Arrays.asList(ArpProxyRouter.parseRoute(0, "10.1.0.0/24"),
                ArpProxyRouter.parseRoute(0x0a010001, "192.168.5.0/24")));
        // 0x12 is the router's own MAC; the listener records each frame as destination and type in
        // hex plus length, and for ARP frames the target and sender addresses read at offsets 24
        // and 14.
        ArpProxyRouter router = new ArpProxyRouter(0x12L, own, routes, new StreamListener() {
            @Override public void packet(byte[] data) { }
            @Override public void frame(long dst, int type, byte[] data) {
                frames.add(Long.toHexString(dst) + " " + Integer.toHexString(type) + " " + data.length
                        + (type == 0x0806 ? " who-has " + ArpProxyRouter.formatAddress(ArpProxyRouter.readInt(data, 24))
                        + " tell " + ArpProxyRouter.formatAddress(ArpProxyRouter.readInt(data, 14)) : ""));
            }
        }, new ElapsedRealtimeSupplier());
        router.onFrame(ipv4(0x0a010063, 0x0a010009, 28)); // not our source: dropped
        router.onFrame(ipv4(0x0a010007, 0xe00000fb, 40)); // 224.0.0.251, trimmed to the IPv4 length
        router.onFrame(ipv4(0x0a010007, 0x0a0100ff, 28)); // subnet broadcast
        router.onFrame(ipv4(0x0a010007, 0x0a010009, 28));
        router.onFrame(ipv4(0x0a010007, 0x0a010009, 28)); // queued, ARP not repeated within 1 s
        router.onFrame(ipv4(0x0a010007, 0xc0a80505, 28)); // via the gateway
        router.onFrame(ipv4(0x0a010007, 0x08080808, 28)); // no route
        assertEquals(Arrays.asList("1005e0000fb 800 28", "ffffffffffff 800 28", "ffffffffffff 806 28 who-has 10.1.0.9 tell 10.1.0.7",
                "ffffffffffff 806 28 who-has 10.1.0.1 tell 10.1.0.7"), frames);
        assertEquals(3, router.pendingFrames.size());
    }

    /** Network ID, document size, routes and MTU of a ZeroTier config, and the legacy identity migration. */
    @Test
    public void remoteNetworkRules() throws Exception {
        assertFalse(RemoteConfigStore.isValidNetworkId("8056c2e21c00000g"));
        RemoteNetworkActivity screen = Robolectric.buildActivity(RemoteNetworkActivity.class).setup().get();
        File big = new File(screen.getCacheDir(), "big.conf");
        // 131073 is one more than 128 KiB (131072), so the file is just over the size limit.
        char[] filler = new char[131073];
        Arrays.fill(filler, '#');
        Files.write(big.toPath(), new String(filler).getBytes(StandardCharsets.UTF_8));
        screen.onActivityResult(22, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        Ui.waitFor(() -> "配置导入失败，请检查文件内容".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.appState.configFile().exists());

        RemoteVpnService service = Robolectric.buildService(RemoteVpnService.class).get();
        File dir = new File(service.getNoBackupFilesDir(), "zerotier-node");
        dir.mkdirs();
        // Two identity files for nodes ab and cd; wanted gets an old modification time, yet the
        // saved zt_node preference makes the engine pick it, and the other file stays in place.
        File wanted = new File(dir, "2-00000000000000ab-0000000000000000"), newer = new File(dir, "2-00000000000000cd-0000000000000000");
        Files.write(wanted.toPath(), "00000000ab:0:legacy".getBytes(StandardCharsets.UTF_8));
        Files.write(newer.toPath(), "00000000cd:0:legacy".getBytes(StandardCharsets.UTF_8));
        wanted.setLastModified(1000L);
        service.getSharedPreferences("remote_network", 0).edit().putString("zt_node", "00000000ab").commit();
        Tun.file = File.createTempFile("tun", null);
        ZtEngine engine = new ZtEngine(service, "8056c2e21c000001", service);
        assertEquals(0xabL, engine.nodeId());
        assertTrue(newer.isFile());
        ZtEngine.migrateLegacyIdentity(dir, "");
        assertTrue(newer.isFile()); // identity.secret exists: nothing moves

        Tun.settings.clear();
        engine.configure("{\"status\":1,\"operation\":1,\"mac\":18,\"mtu\":9000,\"addresses\":[\"10.1.0.7/24\",\"fd00::7/64\"],"
                + "\"routes\":[{\"target\":\"0.0.0.0/0\",\"via\":\"10.1.0.1\"},{\"target\":\"192.168.5.0/24\",\"via\":\"10.1.0.1\"},"
                + "{\"target\":\"10.1.0.0/24\"},{\"target\":\"fd00::/64\"}]}");
        assertEquals(Arrays.asList("mtu 2800", "app " + service.getPackageName(), "address 10.1.0.7/24", "route 10.1.0.0/24",
                "route 192.168.5.0/24"), Tun.settings);
        Tun.settings.clear();
        engine.configure("{\"status\":1,\"mac\":18,\"mtu\":500,\"addresses\":[\"10.1.0.7/24\"]}");
        // An MTU of 500 is raised to 1280.
        assertEquals("mtu 1280", Tun.settings.get(0));
        engine.configure("{\"status\":2}"); // not authorised (any longer): the interface is taken down
        assertEquals("", engine.addresses());
        engine.close();
    }
}
