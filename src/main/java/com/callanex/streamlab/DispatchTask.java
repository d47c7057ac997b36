package com.callanex.streamlab;

import android.app.AlertDialog;
import android.os.Handler;
import android.widget.TextView;

/**
 * Runnable whose work depends on kind, and the meaning of first, second and third changes with it.
 * Kinds 0 and 1 refresh dialog text.
 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public Object first;
    public Object second;
    public Object third;

    /**
     * kind is taken from mode, and run only handles 0 and 1 with these field types.
     */
    public DispatchTask(Object target, AlertDialog dialog, TextView errorText, int mode) {
        this.kind = mode;
        this.third = target;
        this.first = dialog;
        this.second = errorText;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                ActionOverlay overlay = (ActionOverlay) this.third;
                // Reposts itself every 1000 ms. The loop ends once the overlay is cancelled or the
                // dialog stops showing.
                if (!overlay.cancelled && ((AlertDialog) this.first).isShowing()) {
                    ((TextView) this.second).setText(overlay.describeStatus());
                    overlay.handler.postDelayed(this, 1000L);
                    return;
                }
                return;
            case 1:
                AlertDialog alertDialog = (AlertDialog) this.first;
                MainActivity mainActivity = (MainActivity) this.third;
                // Stops refreshing once the dialog is hidden or the activity is destroyed, so no
                // text is set on a dead screen.
                if (!alertDialog.isShowing() || mainActivity.isDestroyed()) {
                    return;
                }
                ((TextView) this.second).setText(mainActivity.buildDiagnostics());
                mainActivity.mainHandler.postDelayed(this, 1000L);
                return;
        }
    }
}
