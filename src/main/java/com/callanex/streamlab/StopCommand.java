/*
 * Sends a DLNA Stop action with empty arguments to the given device and discards any failure.
 */
package com.callanex.streamlab;

public final class StopCommand implements Runnable {
    public final int kind;
    public final DlnaDevice target;

    public StopCommand(DlnaDevice device, int kind) {
        this.kind = kind;
        target = device;
    }

    @Override public void run() {
        DlnaDevice device;
        // Each kind, including the default, makes the same Stop call, so kind does not change the
        // behaviour.
        switch (kind) {
            case 0:
                device = this.target;
                try {
                    // Exceptions are swallowed, so code that runs this task gets no signal about
                    // whether the device actually stopped.
                    CastController.sendSoap(device, "Stop", "");
                } catch (Exception ignored) {
                }
                return;
            case 1:
                device = this.target;
                try {
                    CastController.sendSoap(device, "Stop", "");
                } catch (Exception ignored) {
                }
                return;
            case 2:
                device = this.target;
                try {
                    CastController.sendSoap(device, "Stop", "");
                } catch (Exception ignored) {
                }
                return;
            case 3:
                device = this.target;
                try {
                    CastController.sendSoap(device, "Stop", "");
                } catch (Exception ignored) {
                }
                return;
            default:
                device = this.target;
                try {
                    CastController.sendSoap(device, "Stop", "");
                } catch (Exception ignored) {
                }
        }
    }
}
