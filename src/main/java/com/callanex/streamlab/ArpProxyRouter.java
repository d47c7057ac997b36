/*
 * Turns outgoing IPv4 packets into Ethernet payloads for frameSink and resolves next-hop hardware
 * addresses with ARP. onFrame validates a packet, keeps only ones sent from a local address, and
 * emits multicast and broadcast at once. For other packets it takes the first matching route in
 * the sorted list, then either uses a fresh arpCache entry or queues the frame and sends a
 * rate-limited ARP request. expirePending drops stale queued frames and requests again for the
 * rest. The two synchronized methods share the queue, the cache and the rate-limit map.
 */
package com.callanex.streamlab;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class ArpProxyRouter {

    /**
     * EtherType values handed to frameSink alongside each payload.
     */
    private static final int ETHERTYPE_ARP = 0x0806;
    private static final int ETHERTYPE_IPV4 = 0x0800;

    // ARP cache
    private static final int ARP_TTL_MS = 5 * 60_000;

    // Pending queue (IP packets waiting for ARP resolution)
    private static final int QUERY_INTERVAL_MS = 1_000;
    /**
     * Queued frames older than 4 s are removed by expirePending; age is measured from the clock
     * value taken when the frame was queued.
     */
    private static final int PENDING_TIMEOUT_MS = 4_000;
    /**
     * Queue caps: 128 frames in total and 8 per resolution target. A frame over either cap is
     * dropped, but its ARP request is still sent.
     */
    private static final int MAX_PENDING_FRAMES = 128;
    private static final int MAX_PENDING_PER_IP = 8;

    /**
     * Own hardware address in the low 48 bits, written big-endian as the ARP sender address.
     */
    public final long ownMac;
    /**
     * Boxed Integer addresses. Packets from any other source are ignored, and the first entry is
     * the default ARP sender IP, so the list must not be empty.
     */
    public final ArrayList localAddresses;
    /**
     * Sorted once by SortComparator(1), and onFrame takes the first match, so this order decides
     * route priority. A route's metric holds the gateway address, or 0 for a directly attached
     * network.
     */
    public final ArrayList<CidrEntry> routes;
    // Resolved ARP entries by target IP
    public final LinkedHashMap arpCache;
    // Last ARP request time per target IP (for rate limiting)
    public final HashMap lastArpSent = new HashMap();
    // Frames awaiting ARP resolution
    public final ArrayDeque pendingFrames = new ArrayDeque();
    /**
     * Receives (destination MAC, EtherType, payload); every output of this class goes through it.
     */
    public final StreamListener frameSink;
    /**
     * Millisecond time source for the TTL, the timeouts and the rate limit; only differences of
     * its values are used.
     */
    public final ElapsedRealtimeSupplier clock;

    /**
     * Both lists are copied, so later changes by the caller don't alter routing.
     */
    public ArpProxyRouter(long ownMac, ArrayList addresses, ArrayList routeList, StreamListener frameSink, ElapsedRealtimeSupplier clock) {
        this.arpCache = new LinkedHashMap();
        this.ownMac = ownMac;
        this.localAddresses = new ArrayList(addresses);

        this.routes = new ArrayList(routeList);
        this.routes.sort(new SortComparator(1));
        this.frameSink = frameSink;
        this.clock = clock;
    }

    /**
     * Builds the 28-byte ARP body for Ethernet/IPv4, without an Ethernet header. Hardware type 1
     * sits at bytes 0-1, protocol 0x0800 at 2-3, lengths 6 and 4 at 4-5, operation at 7, then
     * sender MAC at 8, sender IP at 14, target MAC at 18 and target IP at 24. Bytes not written
     * stay 0.
     */
    public static byte[] buildArpFrame(int operation, int senderIp, int targetIp, long senderMac, long targetMac) {
        byte[] frame = new byte[28];
        frame[1] = 1;   // hardware type: Ethernet
        frame[2] = (byte) 0x08; // protocol type: IPv4 (0x0800)
        frame[4] = 6;   // hardware address length (Ethernet MAC)
        frame[5] = 4;   // protocol address length (IPv4)
        frame[7] = (byte) operation;
        // Each loop fills from the last byte backward, taking the low 8 bits and then shifting, so
        // the value lands big-endian; e.g. sender IP 0xC0A80001 gives 192,168,0,1 at bytes 14..17.
        for (int i = 5; i >= 0; i--) {
            frame[8 + i] = (byte) senderMac;
            senderMac >>>= 8;
        }
        for (int i = 3; i >= 0; i--) {
            frame[14 + i] = (byte) senderIp;
            senderIp >>>= 8;
        }
        for (int i = 5; i >= 0; i--) {
            frame[18 + i] = (byte) targetMac;
            targetMac >>>= 8;
        }
        for (int i = 3; i >= 0; i--) {
            frame[24 + i] = (byte) targetIp;
            targetIp >>>= 8;
        }
        return frame;
    }

    /**
     * Big-endian 32-bit read; the & 0xFF masks stop negative bytes from sign-extending into the
     * higher bits.
     */
    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    }

    public static int parseAddress(String address) {
        String[] parts = address.split("[.]", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException();
        }
        int result = 0;
        for (String part : parts) {
            if (!part.matches("[0-9]{1,3}")) {
                throw new IllegalArgumentException();
            }
            int octet = Integer.parseInt(part);
            if (octet > 255) {
                throw new IllegalArgumentException();
            }
            result = result << 8 | octet;
        }
        return result;
    }

    /**
     * Splits "a.b.c.d/n" into network and prefix length and needs exactly one slash. A non-numeric
     * prefix throws NumberFormatException, which is itself an IllegalArgumentException.
     */
    public static CidrEntry parseRoute(int nextHop, String cidrString) {
        String[] parts = cidrString.split("/", -1);
        if (parts.length != 2) {
            throw new IllegalArgumentException();
        }
        return new CidrEntry(parseAddress(parts[0]), Integer.parseInt(parts[1]), nextHop);
    }

    /**
     * Inverse of parseAddress; the unsigned shifts keep negative ints printing as octets up to
     * 255.
     */
    public static String formatAddress(int address) {
        return ((address >>> 24) & 0xFF) + "." + ((address >>> 16) & 0xFF) + "." + ((address >>> 8) & 0xFF) + "." + (address & 0xFF);
    }

    /**
     * Big-endian unsigned 16-bit read, giving 0..65535.
     */
    public static int readShort(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);
    }

    /**
     * Removes queued frames older than PENDING_TIMEOUT_MS and gathers the distinct targets of the
     * frames that remain. Gathering into a set first means one request per target, however many
     * frames wait on it, and sendArpRequest's 1 s limit also holds back repeat calls.
     */
    public synchronized void expirePending() {
        long now = clock.getAsLong();
        HashSet pendingTargets = new HashSet();
        Iterator it = pendingFrames.iterator();
        while (it.hasNext()) {
            MediaFrame mediaFrame = (MediaFrame) it.next();
            if (now - mediaFrame.timestamp > PENDING_TIMEOUT_MS) {
                it.remove();
            } else {
                pendingTargets.add(mediaFrame.flags);
            }
        }
        Iterator targets = pendingTargets.iterator();
        while (targets.hasNext()) {
            sendArpRequest(((Integer) targets.next()), now);
        }
    }

    /**
     * Takes one raw IPv4 packet and emits it as an Ethernet payload; any failed check drops it
     * silently.
     */
    public synchronized void onFrame(byte[] packet) {
        // Requires at least a minimal 20-byte header and version nibble 4.
        if (packet.length < 20 || ((packet[0] >>> 4) & 15) != 4) {
            return;
        }
        // IHL counts 32-bit words, so IHL 5 means 20 bytes. The total length from bytes 2-3 must
        // cover the header and fit in the buffer, and copyOf below cuts off anything after it.
        int headerLength = (packet[0] & 15) * 4;
        int totalLength = readShort(packet, 2);
        if (headerLength < 20 || totalLength < headerLength || totalLength > packet.length) {
            return;
        }
        int sourceIp = readInt(packet, 12);
        int destinationIp = readInt(packet, 16);
        if (!localAddresses.contains(sourceIp)) {
            return;
        }
        byte[] frame = Arrays.copyOf(packet, totalLength);
        // IPv4 multicast maps onto the 01:00:5e Ethernet multicast prefix
        if ((destinationIp & (-268435456)) == -536870912) {
            frameSink.frame((destinationIp & 8388607) | 0x1005e000000L, ETHERTYPE_IPV4, frame);
            return;
        }
        if (destinationIp == -1) {
            frameSink.frame(281474976710655L, ETHERTYPE_IPV4, frame);
            return;
        }
        CidrEntry route = null;
        Iterator it = this.routes.iterator();
        while (it.hasNext()) {
            CidrEntry candidate = (CidrEntry) it.next();
            // Prefix n gives n leading one bits, built in long and cut to 32 bits, e.g. /24 ->
            // 0xFFFFFF00, while /0 matches every destination. A route's network must have its host
            // bits zero, or it never matches.
            int mask = candidate.prefixLength == 0 ? 0 : (int) ((4294967295L << (32 - candidate.prefixLength)) & 4294967295L);
            if ((mask & destinationIp) == candidate.network) {
                route = candidate;
                break;
            }
        }
        // A packet with no matching route is dropped.
        if (route == null) {
            return;
        }
        // Directly attached routes resolve the destination itself, others resolve the gateway
        int target = route.metric == 0 ? destinationIp : route.metric;
        if (route.metric == 0 && route.prefixLength < 31) {
            int mask = route.prefixLength == 0 ? 0 : (int) ((4294967295L << (32 - route.prefixLength)) & 4294967295L);
            if ((destinationIp | mask) == -1) {
                frameSink.frame(281474976710655L, ETHERTYPE_IPV4, frame);
                return;
            }
        }
        long now = clock.getAsLong();
        LongPair cached = (LongPair) arpCache.get(target);
        // A cached entry counts only while it is younger than ARP_TTL_MS; its high half is the
        // time it was stored and its low half is the MAC.
        if (cached != null && now - cached.high < ARP_TTL_MS) {
            frameSink.frame(cached.low, ETHERTYPE_IPV4, frame);
            return;
        }
        // Counts the frames already waiting on this target, for the per-target cap.
        int pendingForTarget = 0;
        Iterator pending = pendingFrames.iterator();
        while (pending.hasNext()) {
            if (((MediaFrame) pending.next()).flags == target) {
                pendingForTarget++;
            }
        }
        if (pendingFrames.size() < MAX_PENDING_FRAMES && pendingForTarget < MAX_PENDING_PER_IP) {
            // The queued MediaFrame carries the queue time, the target IP in flags, and the
            // trimmed packet.
            pendingFrames.add(new MediaFrame(now, target, frame));
        }
        sendArpRequest(target, now);
    }

    /**
     * Broadcasts a who-has request for targetIp at most once per QUERY_INTERVAL_MS for each
     * target. It takes no lock of its own; the callers here are the synchronized methods.
     */
    public void sendArpRequest(int targetIp, long now) {
        Object key = Integer.valueOf(targetIp);
        HashMap map = this.lastArpSent;
        Long lastSent = (Long) map.get(key);
        if (lastSent != null && now - lastSent.longValue() < QUERY_INTERVAL_MS) {
            return;
        }
        // Bounds the rate-limit map: at 256 targets it is cleared whole, which also resets the
        // interval for every target.
        if (map.size() >= 256) {
            map.clear();
        }
        map.put(Integer.valueOf(targetIp), Long.valueOf(now));
        ArrayList addresses = this.localAddresses;
        // The default sender is the first local address. The loop replaces it with a local address
        // that shares a directly attached route with the target. The inner break only ends the
        // route scan, so when several local addresses qualify, the last one wins.
        int senderIp = ((Integer) addresses.get(0)).intValue();
        Iterator it = addresses.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            int localIp = ((Integer) it.next()).intValue();
            Iterator routeIt = this.routes.iterator();
            while (true) {
                if (routeIt.hasNext()) {
                    CidrEntry cidrEntry = (CidrEntry) routeIt.next();
                    if (cidrEntry.metric == 0) {
                        int mask = cidrEntry.prefixLength == 0 ? 0 : (int) ((4294967295L << (32 - cidrEntry.prefixLength)) & 4294967295L);
                        if ((mask & localIp) == cidrEntry.network && (targetIp & mask) == cidrEntry.network) {
                            senderIp = localIp;
                            break;
                        }
                    }
                } else {
                    break;
                }
            }
        }
        // Operation 1 is a request; the target MAC is zero because it is still unknown, and the
        // frame goes to broadcast.
        byte[] arpFrame = buildArpFrame(1, senderIp, targetIp, this.ownMac, 0L);
        StreamListener streamListener = this.frameSink;
        streamListener.frame(281474976710655L, ETHERTYPE_ARP, arpFrame);
    }
}
