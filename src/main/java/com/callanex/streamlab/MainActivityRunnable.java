/*
 * Runnable bound to a MainActivity and a DlnaDevice: mode 0 sends a Stop SOAP action with an empty
 * body to the device, and any other mode passes the device to onSessionClosed.
 */
package com.callanex.streamlab;

public final class MainActivityRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final DlnaDevice session;

    public MainActivityRunnable(MainActivity activity, DlnaDevice session, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.session = session;
    }

    public final void run() {
        switch (mode) {
            case 0:
                DlnaDevice finalDevice = this.session;
                MainActivity mainActivity = this.activity;
                try {
                    // Any failure of the Stop request, checked or unchecked, is reported by
                    // posting MainActionRunnable mode 14 to the activity's mainHandler.
                    CastController.sendSoap(finalDevice, "Stop", "");
                } catch (Exception e) {
                    mainActivity.mainHandler.post(new MainActionRunnable(mainActivity, 14));
                }
                break;
            default:
                DlnaDevice finalDevice2 = this.session;
                this.activity.onSessionClosed(finalDevice2);
                break;
        }
    }
}
