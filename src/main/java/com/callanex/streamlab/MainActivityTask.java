/*
 * Runs a MainActivity action through an ActivityRef, and only when isParentalUnlocked() returns
 * true. Mode 0 opens the EPG editor with no entry, and any other mode sets diagnosticsShown and
 * then calls attachPlaylistFile(false).
 */
package com.callanex.streamlab;

public final class MainActivityTask implements Runnable {
    public final int mode; public final ActivityRef host;
    public MainActivityTask(ActivityRef activity, int mode) { this.mode = mode; this.host = activity; }
    @Override public void run() {
        switch (mode) {
            case 0: { MainActivity activity = host.activity; if (activity.isParentalUnlocked()) activity.showEpgEditorDialog(null); break; }
            default: { MainActivity activity = host.activity; if (activity.isParentalUnlocked()) { activity.diagnosticsShown = true; activity.attachPlaylistFile(false); } break; }
        }
    }
}
