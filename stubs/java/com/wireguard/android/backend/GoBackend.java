// Stand-in for com.wireguard.android.backend.GoBackend (com.wireguard.android:tunnel 1.0.20260102), whose
// served form needs Android's native Go library (libwg-go) and its own VpnService. The build drops the
// served GoBackend*.class files so this one takes its place; Tunnel, Statistics, Config and Key stay as
// served. It keeps the served backend's state rules (one current tunnel per process; UP needs a config and
// VPN consent; getState is UP only for the current tunnel) and runs a plain UDP stand-in of the data plane:
// to each peer's endpoint it sends a handshake initiation (148 bytes, type 1) every 5 s until that endpoint
// answers, then again after 120 s; an answer counts as a completed handshake. It carries no tunnel traffic
// and does not do WireGuard's cryptography. See stubs/README.md.
package com.wireguard.android.backend;

import android.content.Context;
import android.net.VpnService;

import com.wireguard.config.Config;
import com.wireguard.config.InetEndpoint;
import com.wireguard.config.Peer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class GoBackend implements Backend {
    private static Tunnel currentTunnel;
    private static Config currentConfig;
    private static DataPlane dataPlane;
    private final Context context;

    public GoBackend(Context context) {
        this.context = context;
    }

    @Override public Set<String> getRunningTunnelNames() {
        return currentTunnel == null ? Collections.emptySet() : Collections.singleton(currentTunnel.getName());
    }

    @Override public Tunnel.State getState(Tunnel tunnel) {
        return currentTunnel == tunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    @Override public Statistics getStatistics(Tunnel tunnel) {
        Statistics stats = new Statistics();
        DataPlane plane = dataPlane;
        if (tunnel != currentTunnel || plane == null) return stats;
        synchronized (plane) {
            for (PeerState peer : plane.peers) stats.add(peer.peer.getPublicKey(), peer.rx, peer.tx, peer.handshakeMillis);
        }
        return stats;
    }

    @Override public String getVersion() {
        return "stand-in";
    }

    @Override public boolean isAlwaysOn() {
        return false;
    }

    @Override public boolean isLockdownEnabled() {
        return false;
    }

    @Override public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        Tunnel.State original = getState(tunnel);
        if (state == Tunnel.State.TOGGLE) state = original == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == original && tunnel == currentTunnel && config == currentConfig) return original;
        if (state == Tunnel.State.UP) {
            if (config == null) throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            if (VpnService.prepare(context) != null) throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
            Tunnel previous = currentTunnel;
            if (previous != null) down(previous);
            DataPlane plane = new DataPlane(config);
            dataPlane = plane;
            currentTunnel = tunnel;
            currentConfig = config;
            plane.start();
        } else {
            if (tunnel != currentTunnel) return Tunnel.State.DOWN;
            down(tunnel);
            return Tunnel.State.DOWN;
        }
        tunnel.onStateChange(state);
        return state;
    }

    private static void down(Tunnel tunnel) {
        DataPlane plane = dataPlane;
        dataPlane = null;
        currentTunnel = null;
        currentConfig = null;
        if (plane != null) plane.close();
        tunnel.onStateChange(Tunnel.State.DOWN);
    }

    private static final class PeerState {
        final Peer peer;
        final InetSocketAddress endpoint;
        long rx, tx, handshakeMillis, lastSent;

        PeerState(Peer peer, InetSocketAddress endpoint) {
            this.peer = peer;
            this.endpoint = endpoint;
        }
    }

    private static final class DataPlane implements Runnable {
        final List<PeerState> peers = new ArrayList<>();
        final DatagramSocket socket;
        volatile boolean closed;

        DataPlane(Config config) throws Exception {
            for (Peer peer : config.getPeers()) {
                InetEndpoint endpoint = peer.getEndpoint().orElse(null);
                peers.add(new PeerState(peer, endpoint == null ? null
                        : new InetSocketAddress(InetAddress.getByName(endpoint.getHost()), endpoint.getPort())));
            }
            socket = new DatagramSocket();
            socket.setSoTimeout(500);
        }

        void start() {
            Thread thread = new Thread(this, "wireguard-standin");
            thread.setDaemon(true);
            thread.start();
        }

        void close() {
            closed = true;
            socket.close();
        }

        @Override public void run() {
            byte[] buffer = new byte[2048];
            while (!closed) {
                try {
                    long now = System.currentTimeMillis();
                    for (PeerState peer : peers) {
                        boolean fresh = peer.handshakeMillis > 0 && now - peer.handshakeMillis < 120_000L;
                        if (peer.endpoint == null || fresh || now - peer.lastSent < 5_000L) continue;
                        byte[] initiation = new byte[148];
                        initiation[0] = 1;
                        socket.send(new DatagramPacket(initiation, initiation.length, peer.endpoint));
                        synchronized (this) { peer.lastSent = now; peer.tx += initiation.length; }
                    }
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        continue;
                    }
                    for (PeerState peer : peers) {
                        if (packet.getSocketAddress().equals(peer.endpoint)) {
                            synchronized (this) { peer.rx += packet.getLength(); peer.handshakeMillis = System.currentTimeMillis(); }
                        }
                    }
                } catch (Exception e) {
                    if (!closed) try { Thread.sleep(500); } catch (InterruptedException ie) { return; }
                }
            }
        }
    }
}
