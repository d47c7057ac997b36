package com.callanex.streamlab;

import com.wireguard.android.backend.Tunnel;

/**
 * The WireGuard tunnel of one RemoteVpnService start. Every state change the backend reports is
 * checked on the main thread (DelayedAction kind 4), which aborts that start when the backend no
 * longer holds this tunnel.
 */
public final class ServiceTunnel implements Tunnel {
    public final RemoteVpnService service;
    public final int startId;
    public final int kind;

    public ServiceTunnel(RemoteVpnService service, int startId, int kind) {
        this.service = service;
        this.startId = startId;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return "streamlab";
    }

    @Override
    public void onStateChange(Tunnel.State state) {
        service.mainHandler.post(new DelayedAction(this, startId, 4));
    }
}
