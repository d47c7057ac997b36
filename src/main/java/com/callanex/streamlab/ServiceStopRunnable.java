/*
 * Defers stop steps for RemoteVpnService. Each step is tied to the start id it was made for and is
 * skipped once a newer start request has changed latestStartId. Modes 0 and 1 drop the foreground
 * notification and stop the service. Any other mode first tears the connection down and resets the
 * shared status fields, then posts a mode 1 step to the service's main handler.
 */
package com.callanex.streamlab;

public final class ServiceStopRunnable implements Runnable {
    public final int mode;
    public final RemoteVpnService service;
    public final int startId;

    public ServiceStopRunnable(RemoteVpnService service, int startId, int mode) {
        this.mode = mode;
        this.service = service;
        this.startId = startId;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                RemoteVpnService service = this.service;
                int startId = this.startId;
                if (startId == service.latestStartId) {
                    service.stopForeground(true);
                    // stopSelf(startId) stops the service only if startId is still its most recent
                    // start.
                    service.stopSelf(startId);
                }
                return;
            }
            case 1: {
                RemoteVpnService service = this.service;
                int startId = this.startId;
                if (startId == service.latestStartId) {
                    service.stopForeground(true);
                    service.stopSelf(startId);
                }
                return;
            }
            default: {
                RemoteVpnService service = this.service;
                int startId = this.startId;
                if (startId == service.latestStartId) {
                    service.teardown();
                    RemoteVpnService.connecting = false;
                    RemoteVpnService.activeMode = "";
                    RemoteVpnService.statusText = "未连接";
                    RemoteVpnService.statusDetail = "";
                    RemoteVpnService.bytesIn = 0L;
                    RemoteVpnService.bytesOut = 0L;
                    service.mainHandler.post(new ServiceStopRunnable(service, startId, 1));
                }
                return;
            }
        }
    }
}
