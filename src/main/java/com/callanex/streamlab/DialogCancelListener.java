/*
 * When the dialog is cancelled, asks the ActionOverlay to confirm exit only if notifyOnCancel was
 * set; otherwise cancelling triggers nothing here.
 */
package com.callanex.streamlab;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final ActionOverlay owner;
    public final boolean notifyOnCancel;

    public DialogCancelListener(ActionOverlay manager, boolean notifyOnCancel) {
        owner = manager;
        this.notifyOnCancel = notifyOnCancel;
    }

    @Override
    public final void onCancel(DialogInterface unused) {
        if (notifyOnCancel) owner.confirmExit();
    }
}
