/*
 * Bridges an Android VPN tun to a native overlay node that uses its own protected UDP socket.
 * receiveLoop hands datagrams to the node. pump runs on the timer, ticks the node and sends router
 * frames from outbound. writeLoop copies inbound packets to the tun, and readTun feeds tun packets
 * to an ArpProxyRouter. configure builds the tun and router from network JSON. Native callbacks
 * arrive as onFrame and sendWire, and native results of 100 or more or I/O errors reach the host
 * as failures until close.
 */
package com.callanex.streamlab;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.OsConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ZtEngine implements AutoCloseable, PlayerEventSink {
    public interface Host { void config(ZtEngine e, String json); void failure(ZtEngine e); void event(ZtEngine e, int event); }

    private final RemoteVpnService service;
    private final Host host;
    /**
     * Parsed as unsigned hex, so a 16-digit id starting with 8 or above becomes a negative long
     * instead of overflowing.
     */
    private final long network;
    /**
     * Both queues hold 512 entries and offer drops on overflow; pump drains outbound, and
     * writeLoop drains inbound.
     */
    private final ArrayBlockingQueue<Frame> outbound = new ArrayBlockingQueue<>(512);
    private final ArrayBlockingQueue<byte[]> inbound = new ArrayBlockingQueue<>(512);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private DatagramSocket socket; private ZtNative node; private volatile boolean closed;
    /**
     * Volatile because configure and clearTun replace them while the loops and native callbacks
     * read them on other threads.
     */
    private long lastTick, lastMaintenance; private volatile TunSession tun; private volatile ArpProxyRouter ipv4;
    /**
     * appliedConfig is empty when no tun is active, which makes the next configure rebuild rather
     * than skip.
     */
    private volatile long mac; private String appliedConfig = "";
    final AtomicLong rx = new AtomicLong(), tx = new AtomicLong();

    /**
     * The socket is protected before binding so its traffic stays outside this VPN. It also exists
     * before the node, whose sendWire callback uses it. On any failure close releases what was
     * opened, tolerating nulls, and the error is rethrown.
     */
    public ZtEngine(RemoteVpnService service, String networkHex, Host host) throws IOException {
        this.service = service; this.host = host; network = Long.parseUnsignedLong(networkHex, 16);
        try {
            File dir = new File(service.getNoBackupFilesDir(), "zerotier-node");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Node storage unavailable");
            SharedPreferences prefs = service.getApplicationContext().getSharedPreferences("remote_network", Context.MODE_PRIVATE);
            migrateLegacyIdentity(dir, prefs.getString("zt_node", ""));
            socket = new DatagramSocket(null); socket.setReuseAddress(true);
            if (!service.protect(socket)) throw new IOException("Cannot protect ZeroTier transport");
            socket.bind(new InetSocketAddress(0)); socket.setSoTimeout(1000);
            node = new ZtNative(dir.getAbsolutePath(), this);
            if (node.joinNetwork(network) != 0) throw new IOException("Cannot join network");
            startThread("zt-udp", this::receiveLoop); startThread("zt-tun-write", this::writeLoop);
            timer.scheduleWithFixedDelay(this::pump, 0, 20, TimeUnit.MILLISECONDS);
        } catch (Exception | LinkageError e) { close(); throw e; }
    }

    private void startThread(String name, Runnable task) { Thread t = new Thread(task, name); t.setDaemon(true); t.start(); }
    // File names of node identities written by older versions
    static boolean isNodeIdentityName(File ignored, String name) {
        return name.matches("2-[0-9a-fA-F]{16}-0000000000000000");
    }
    /**
     * Does nothing when identity.secret exists; otherwise it moves one legacy file there by
     * rename. A ten-digit expected id is zero-padded, so abcdef0123 looks for
     * 2-000000abcdef0123-0000000000000000. With no candidate it returns unchanged.
     */
    public static void migrateLegacyIdentity(File dir, String expectedNode) throws IOException {
        File destination = new File(dir, "identity.secret");
        if (destination.isFile()) return;
        File[] files = dir.listFiles(ZtEngine::isNodeIdentityName);
        if (files == null) throw new IOException("Cannot read ZeroTier identity directory");
        File source = null;
        if (expectedNode != null && expectedNode.matches("[0-9a-fA-F]{10}")) {
            File exact = new File(dir, String.format(Locale.ROOT, "2-%016x-0000000000000000",
                    Long.parseLong(expectedNode, 16)));
            if (exact.isFile()) source = exact;
        }
        // Otherwise take the most recently modified identity
        if (source == null) for (File file : files) if (file.isFile() &&
                (source == null || file.lastModified() > source.lastModified())) source = file;
        if (source != null && !source.renameTo(destination))
            throw new IOException("Cannot preserve ZeroTier identity");
    }
    /**
     * Suppressed after close so that teardown errors, such as the socket closing under
     * receiveLoop, go unreported.
     */
    private void fail() { if (!closed) host.failure(this); }
    // Entry points for EngineTask and DispatchRunnable kind 1, which run the loops as Runnables.
    static void runPump(ZtEngine e) { e.pump(); }
    static void runReceiveLoop(ZtEngine e) { e.receiveLoop(); }
    static void runWriteLoop(ZtEngine e) { e.writeLoop(); }
    static void runTunRead(ZtEngine e, TunSession session) { e.readTun(session); }
    /**
     * Ticks the node and expires pending ARP work at most every 250 ms, then sends up to 256
     * queued frames. With a 20 ms period that caps output near 12,800 frames a second. lastTick
     * starts at 0, so the first run ticks at once.
     */
    private void pump() {
        if (closed || node == null) return;
        try {
            long now = SystemClock.elapsedRealtime();
            if (now - lastTick >= 250) { lastTick = now; if (node.background() >= 100) { fail(); return; } }
            ArpProxyRouter router = ipv4; if (router != null && now - lastMaintenance >= 250) { lastMaintenance = now; router.expirePending(); }
            for (int count = 0; count < 256; count++) {
                Frame frame = outbound.poll(); if (frame == null) break;
                if (node.send(network, mac, frame.dst, frame.type, frame.bytes) >= 100) { fail(); return; }
            }
        } catch (Exception | LinkageError e) { if (!closed) fail(); }
    }
    /**
     * One thread runs per tun session; it stops when that session closes or is replaced, or the
     * router is gone. It copies each packet to its exact length because the buffer is reused.
     */
    private void readTun(TunSession session) {
        byte[] buffer = new byte[65535];
        while (!closed && !session.closed) {
            try {
                int read = session.in.read(buffer); if (read <= 0) continue;
                ArpProxyRouter current = ipv4; if (session != tun || current == null) break;
                tx.addAndGet(read); current.onFrame(Arrays.copyOf(buffer, read));
            } catch (IOException e) { if (!closed && !session.closed) fail(); break; }
        }
    }
    /**
     * Copies each datagram out of the reused buffer; a timeout just loops to recheck closed, while
     * any other error ends the loop.
     */
    private void receiveLoop() {
        byte[] buffer = new byte[65535];
        while (!closed) {
            try { DatagramPacket packet = new DatagramPacket(buffer, buffer.length); socket.receive(packet);
                ZtNative current = node; if (current != null && current.receive(packet.getAddress().getAddress(), packet.getPort(), Arrays.copyOf(packet.getData(), packet.getLength())) >= 100) fail();
            } catch (SocketTimeoutException ignored) { } catch (Exception e) { if (!closed) fail(); break; }
        }
    }
    /**
     * Packets that arrive with no open tun are discarded, and a write error is reported without
     * stopping the loop.
     */
    private void writeLoop() {
        while (!closed) {
            try { byte[] packet = inbound.poll(500, TimeUnit.MILLISECONDS); TunSession session = tun;
                if (packet != null && session != null && !session.closed) { session.out.write(packet); rx.addAndGet(packet.length); }
            } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; } catch (IOException e) { if (!closed) fail(); }
        }
    }
    /**
     * Tears the tun down unless status is 1 and operation is below 3, and skips work when the same
     * JSON is already active. Only IPv4 is used: entries with a colon are skipped, each address
     * adds its own subnet route, and prefix-0 routes are dropped.
     */
    public void configure(String networkJson) throws PackageManager.NameNotFoundException, IOException, JSONException {
        JSONObject config = new JSONObject(networkJson); int status = config.optInt("status", -1);
        if (config.optInt("operation", -1) >= 3 || status != 1) { clearTun(); return; }
        if (networkJson.equals(appliedConfig) && tun != null) return;
        JSONArray rawAddresses = config.optJSONArray("addresses");
        JSONArray rawRoutes = config.optJSONArray("routes");
        ArrayList<Integer> address = new ArrayList<>(); ArrayList<CidrEntry> routes = new ArrayList<>(); ArrayList<String> display = new ArrayList<>();
        if (rawAddresses != null) for (int i = 0; i < rawAddresses.length(); i++) {
            String item = rawAddresses.getString(i); if (item.indexOf(':') >= 0) continue;
            CidrEntry route = ArpProxyRouter.parseRoute(0, item); address.add(ArpProxyRouter.parseAddress(item.substring(0, item.indexOf('/')))); routes.add(route); display.add(item);
        }
        if (address.isEmpty()) throw new IOException("IPv4 address not assigned");
        if (rawRoutes != null) for (int i = 0; i < rawRoutes.length(); i++) {
            JSONObject route = rawRoutes.getJSONObject(i); String target = route.getString("target"), via = route.optString("via", "");
            if (target.isEmpty() || target.indexOf(':') >= 0 || via.indexOf(':') >= 0) continue;
            CidrEntry parsed = ArpProxyRouter.parseRoute(via.isEmpty() ? 0 : ArpProxyRouter.parseAddress(via), target);
            if (parsed.prefixLength != 0) routes.add(parsed);
        }
        // MTU is clamped to 1280–2800, so 9000 gives 2800, 1000 gives 1280 and a missing value
        // gives 2800; only this app's traffic enters the tunnel.
        VpnService.Builder builder = service.new Builder().setSession("StreamLab · ZeroTier")
                .setMtu(Math.min(2800, Math.max(1280, config.optInt("mtu", 2800))))
                .addAllowedApplication(service.getPackageName()).setBlocking(true);
        for (String cidr : display) { int slash = cidr.indexOf('/'); builder.addAddress(cidr.substring(0, slash), Integer.parseInt(cidr.substring(slash + 1))); }
        HashSet<String> added = new HashSet<>();
        for (CidrEntry route : routes) if (added.add(ArpProxyRouter.formatAddress(route.network) + "/" + route.prefixLength))
            builder.addRoute(ArpProxyRouter.formatAddress(route.network), route.prefixLength);
        // allowFamily lets IPv6 bypass the tunnel instead of being blocked, since no IPv6 address
        // or route is added.
        builder.allowFamily(OsConstants.AF_INET6); if (Build.VERSION.SDK_INT >= 29) builder.setMetered(false);
        clearTun(); ParcelFileDescriptor descriptor = builder.establish(); if (descriptor == null) throw new IOException("VPN permission unavailable");
        TunSession session = new TunSession(descriptor); mac = config.getLong("mac");
        // Router output flows through the queues: frames go to outbound for pump, and packets go
        // to inbound for writeLoop.
        ipv4 = new ArpProxyRouter(mac, address, routes, new StreamListener() {
            @Override public void frame(long dst, int type, byte[] bytes) { outbound.offer(new Frame(dst, type, bytes)); }
            @Override public void packet(byte[] bytes) { inbound.offer(bytes); }
        }, new ElapsedRealtimeSupplier());
        tun = session; appliedConfig = networkJson;
        // Subscribe to the broadcast group and to ARP for each local address
        node.multicast(network, 0xffffffffffffL, 0L);
        // Integer.toUnsignedLong keeps a negative address int from sign-extending: 0xC0A80001
        // becomes 0x00000000C0A80001, not 0xFFFFFFFFC0A80001.
        for (int local : address) node.multicast(network, 0xffffffffffffL, Integer.toUnsignedLong(local));
        startThread("zt-tun-read", () -> readTun(session));
    }
    /**
     * ipv4 is cleared before the old tun closes so readers and onFrame stop routing first;
     * emptying the queues keeps stale traffic from a new session.
     */
    private void clearTun() { ipv4 = null; TunSession old = tun; tun = null; if (old != null) old.close(); outbound.clear(); inbound.clear(); appliedConfig = ""; }
    public String addresses() { try { return new JSONObject(appliedConfig).getJSONArray("addresses").toString(); } catch (Exception ignored) { return ""; } }
    @Override public void onConfig(String json) { if (!closed) host.config(this, json); }
    @Override public void onEvent(int event) { if (!closed) host.event(this, event); }
    /**
     * Holds the router's monitor while using its cache and pending list. IPv4 needs version 4 and
     * 20 bytes and is cut to its total-length field, so a 60-byte frame declaring 46 yields 46
     * bytes.
     */
    @Override public void onFrame(long source, long ignoredNetwork, int type, byte[] data) {
        ArpProxyRouter router = ipv4; if (closed || router == null) return;
        synchronized (router) {
        if (type == 0x0800) { if (data.length >= 20 && ((data[0] >>> 4) & 15) == 4) { int len = ArpProxyRouter.readShort(data, 2); if (len >= 20 && len <= data.length) router.frameSink.packet(Arrays.copyOf(data, len)); } return; }
        // Accepts only Ethernet/IPv4 ARP of at least 28 bytes; the opcode is at offset 6, sender
        // MAC at 8, sender IP at 14 and target IP at 24.
        if (type != 0x0806 || data.length < 28 || ArpProxyRouter.readShort(data, 0) != 1 || ArpProxyRouter.readShort(data, 2) != 0x0800 ||
                (data[4] & 255) != 6 || (data[5] & 255) != 4) return;
        int op = ArpProxyRouter.readShort(data, 6), sourceIp = ArpProxyRouter.readInt(data, 14), targetIp = ArpProxyRouter.readInt(data, 24);
        long sourceMac = 0; for (int i = 0; i < 6; i++) sourceMac = (sourceMac << 8) | (data[8 + i] & 255L);
        // Rejects other opcodes and senders whose MAC differs from the frame source, is zero or
        // has the group bit set (bit 40, a first octet of 01). It also rejects senders who claim a
        // local address.
        if ((op != 1 && op != 2) || sourceMac != source || sourceMac == 0 || (sourceMac & 0x10000000000L) != 0 || router.localAddresses.contains(sourceIp)) return;
        // Learn the sender's MAC and flush packets that were waiting for it
        if (sourceIp != 0 && routes(router, sourceIp) != null) {
            // The cache holds at most 256 entries, and a new IP evicts the first key the iterator
            // yields. Waiting frames whose flags equal this IP go out if no older than 4000 ms and
            // are dropped otherwise.
            if (router.arpCache.size() >= 256 && !router.arpCache.containsKey(sourceIp))
                router.arpCache.remove(router.arpCache.keySet().iterator().next());
            long seenAt = router.clock.getAsLong();
            LongPair entry = new LongPair(); entry.low = sourceMac; entry.high = seenAt;
            router.arpCache.put(sourceIp, entry);
            Iterator<MediaFrame> pending = router.pendingFrames.iterator();
            while (pending.hasNext()) { MediaFrame frame = pending.next(); if (frame.flags != sourceIp) continue; pending.remove();
                if (router.clock.getAsLong() - frame.timestamp <= 4_000) router.frameSink.frame(sourceMac, 0x0800, frame.payload); }
            router.lastArpSent.remove(Integer.valueOf(sourceIp));
        }
        // Requests for a local address are answered with ownMac as opcode 2.
        if (op == 1 && router.localAddresses.contains(targetIp))
            router.frameSink.frame(source, 0x0806, ArpProxyRouter.buildArpFrame(2, targetIp, sourceIp, router.ownMac, source));
        }
    }
    /**
     * Returns the first matching route in list order, not the longest match. For /24 the cast mask
     * is 0xffffff00, so 0x0A010203 masks to 0x0A010200; prefix 0 uses mask 0 and matches
     * everything.
     */
    private static CidrEntry routes(ArpProxyRouter router, int address) { for (CidrEntry route : router.routes) { int mask = route.prefixLength == 0 ? 0 : (int)(0xffff_ffffL << (32 - route.prefixLength)); if ((address & mask) == route.network) return route; } return null; }
    /**
     * Returns 0 when sent and -1 when closed or on an I/O error; type is ignored.
     */
    @Override public int sendWire(byte[] destination, int port, byte[] data, int type) {
        if (closed || socket == null) return -1; try { socket.send(new DatagramPacket(data, data.length, InetAddress.getByAddress(destination), port)); return 0; } catch (IOException e) { return -1; }
    }
    public long nodeId() { ZtNative current = node; return current == null ? 0L : current.nodeId(); }
    /**
     * closed is set first so loops and callbacks stop reporting; closing the socket ends
     * receiveLoop's blocking receive.
     */
    @Override public void close() {
        closed = true; timer.shutdownNow(); if (socket != null) socket.close(); clearTun();
        if (node != null) { node.close(); node = null; }
    }
    public static final class Frame { final long dst; final int type; final byte[] bytes; public Frame(long dst, int type, byte[] bytes) { this.dst = dst; this.type = type; this.bytes = bytes; } }
    /**
     * Both streams share one descriptor; closed is volatile because readTun and writeLoop check it
     * from their own threads.
     */
    public static final class TunSession implements AutoCloseable { final ParcelFileDescriptor descriptor; final FileInputStream in; final FileOutputStream out; volatile boolean closed; public TunSession(ParcelFileDescriptor descriptor) { this.descriptor = descriptor; in = new FileInputStream(descriptor.getFileDescriptor()); out = new FileOutputStream(descriptor.getFileDescriptor()); } @Override public void close() { closed = true; try { descriptor.close(); } catch (IOException ignored) { } } }
}
