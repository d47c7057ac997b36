/*
 * Sends a DLNA transport command in two steps. Kind 1 posts the SOAP action to the device, with
 * Play carrying a speed of 1. It then posts a kind 0 copy to the main handler on success, or a
 * DispatchRunnable on failure. Kind 0 records the paused state, true only for Pause.
 */
package com.callanex.streamlab;

import android.os.Handler;

public final class TransportCommandTask implements Runnable {
    public final MainActivity activity;
    public final DlnaDevice target;
    public final String value;
    public final int kind;

    public TransportCommandTask(MainActivity activity, DlnaDevice target, String command, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
        this.value = command;
    }


    @Override
    public final void run() {
        if (kind == 0) {
            MainActivity activity = this.activity;
            // Ignored if another device has been selected since the command was sent.
            if (activity.dlnaDevice == target) {
                activity.dlnaPaused = value.equals("Pause");
            }
        } else {
            DlnaDevice device = target;
            String action = value;
            MainActivity activity = this.activity;
            Handler handler = activity.mainHandler;
            try {
                CastController.sendSoap(device, action, action.equals("Play") ? "<Speed>1</Speed>" : "");
                handler.post(new TransportCommandTask(activity, device, action, 0));
            } catch (Exception e) {
                handler.post(new DispatchRunnable(activity, 13, e));
            }
        }
    }
}
