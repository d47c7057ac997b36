/*
 * Runnable that performs one of four service actions chosen by kind: 0 is the periodic connection
 * tick, 1 reposts the foreground notification, 2 tears the service down, and any other value
 * aborts with a message about revoked VPN permission. The tick throttles a background access check
 * and aborts when access is not granted. Otherwise it copies traffic counters and handshake status
 * into RemoteVpnService's static fields and schedules the next tick.
 */
package com.callanex.streamlab;

import android.content.Context;
import android.os.SystemClock;

import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.crypto.Key;

public final class VpnStatusTask implements Runnable {
    public final int kind;
    public final RemoteVpnService service;

    public VpnStatusTask(RemoteVpnService service, int kind) {
        this.kind = kind; this.service = service;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                RemoteVpnService s = service;
                // A tick that arrives after destroy, or after connecting has ended, does nothing
                // and schedules nothing.
                if (s.destroyed || !RemoteVpnService.connecting) return;
                // Locking on UrlUtil.class turns the flag and timestamp into a shared gate: no new
                // check thread starts while the flag is set, nor within an hour of
                // elapsedRealtime, which ignores wall-clock changes; a negative lastCheckMillis
                // means no check has run yet.
                synchronized (UrlUtil.class) {
                    long now = SystemClock.elapsedRealtime();
                    if (!UrlUtil.checkInProgress && (UrlUtil.lastCheckMillis < 0 || now - UrlUtil.lastCheckMillis >= 3600000L)) {
                        UrlUtil.checkInProgress = true;
                        UrlUtil.lastCheckMillis = now;
                        Context ctx = s.getApplicationContext();
                        new Thread(new BackgroundTask3(2, ctx), "vpn-license-check").start();
                    }
                }
                // Access is tested on every tick, separately from the throttled background check;
                // a failure aborts the latest start and skips the refresh.
                if (!AppSettingsUtils.hasFullAccess(s)) { s.abortConnection(s.latestStartId, "远程组网已锁定：试用结束或授权无效"); break; }
                // Wall-clock time is passed because WireGuard handshake times are epoch
                // milliseconds.
                refresh(s, System.currentTimeMillis());
                break;
            }
            case 1:
                if (!service.destroyed && RemoteVpnService.connecting) service.showForegroundNotification();
                break;
            case 2:
                service.teardown();
                break;
            default:
                service.abortConnection(service.latestStartId, "系统 VPN 授权已撤销，请重新授权连接。");
                break;
        }
    }

    /**
     * The tick once the licence check has passed: traffic counters and, for WireGuard, the health
     * of the newest handshake as of now (wall-clock ms).
     */
    static void refresh(RemoteVpnService s, long now) {
                // Any exception or LinkageError from the counters or backend calls aborts the
                // connection instead of propagating, and no further tick is scheduled.
                try {
                // ZeroTier counters are copied as they are; if a WireGuard tunnel is also set, its
                // totals below overwrite them.
                if (s.zeroTierEngine != null) {
                    RemoteVpnService.bytesIn = s.zeroTierEngine.rx.get();
                    RemoteVpnService.bytesOut = s.zeroTierEngine.tx.get();
                }
                if (s.wireGuardBackend != null && s.wireGuardTunnel != null) {
                    // 后端当前运行的隧道已不是本服务的隧道
                    if (s.wireGuardBackend.getState(s.wireGuardTunnel) != Tunnel.State.UP) {
                        // Returning before scheduleRefresh means a tunnel that is not up ends the
                        // tick loop.
                        s.abortConnection(s.latestStartId, "WireGuard 已断开");
                        return;
                    }
                    Statistics stats = s.wireGuardBackend.getStatistics(s.wireGuardTunnel);
                    long rx = 0;
                    // Counts are summed over all peers on each tick, giving tunnel-wide totals
                    // rather than a change since the last tick.
                    for (Key key : stats.peers()) rx += stats.peer(key).rxBytes();
                    RemoteVpnService.bytesIn = rx;
                    long tx = 0;
                    for (Key key : stats.peers()) tx += stats.peer(key).txBytes();
                    RemoteVpnService.bytesOut = tx;
                    long newest = 0;
                    for (Key key : stats.peers()) {
                        Statistics.PeerStats peer = stats.peer(key);
                        if (peer != null) newest = Math.max(newest, peer.latestHandshakeEpochMillis());
                    }
                    // lastTickMillis never moves backward, and a peer with no handshake yet adds
                    // 0.
                    s.lastTickMillis = Math.max(s.lastTickMillis, newest);
                    if (newest > 0) {
                        // Age is in whole seconds and floored at 0 if the handshake lies ahead of
                        // now: a handshake 200,500 ms ago gives 200 s, which exceeds the 180 s
                        // limit and sets the stale text. With no handshake at all, the status
                        // fields keep their previous values.
                        long age = Math.max(0L, (now - newest) / 1000L);
                        boolean healthy = age <= 180L;
                        RemoteVpnService.statusText = healthy
                            ? "WireGuard · 最近握手正常" : "WireGuard · 隧道保留，最近未握手";
                        RemoteVpnService.statusDetail = "最近握手：" + age + " 秒前\n播放失败时请检查家中节点及 AllowedIPs 路由。";
                    }
                }
                // Reached only when every step above succeeded, so the loop continues only while
                // the tunnel stays healthy enough to read.
                s.scheduleRefresh();
                } catch (Exception | LinkageError ignored) { s.abortConnection(s.latestStartId, "远程连接状态异常，请重新连接。"); }
    }
}
