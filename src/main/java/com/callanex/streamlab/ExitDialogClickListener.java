/*
 * Handles the buttons of an ActionOverlay's exit dialog. Kind 0 cancels the overlay and finishes
 * the task, and any other kind shows the dialog again through showDialog(true).
 */
package com.callanex.streamlab;

import android.content.DialogInterface;

public final class ExitDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final ActionOverlay owner;
    public ExitDialogClickListener(ActionOverlay manager, int kind) { this.kind = kind; owner = manager; }
    @Override public void onClick(DialogInterface d, int w) {
        // The cancelled check turns any click after the overlay is cancelled into a no-op.
        if (kind == 0) { if (owner.cancelled) return; owner.cancel(); owner.activity.finishAndRemoveTask(); }
        else { owner.showDialog(true); }
    }
}
