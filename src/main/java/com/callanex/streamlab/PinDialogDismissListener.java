/*
 * Dismiss listener for the lock manager's PIN dialog, with two behaviours picked by mode. Both
 * clear pinDialog only while it still refers to this dialog. A nonzero mode also increments
 * generation on every dismiss, even when the field had already moved on to another dialog, so
 * results tagged with an older generation stop matching.
 */
package com.callanex.streamlab;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Clears the lock manager's pinDialog reference when this dialog is dismissed. A nonzero mode also
 * bumps generation.
 */
public final class PinDialogDismissListener implements DialogInterface.OnDismissListener {
    public final AlertDialog dialog;
    public final ParentLockManager owner;

    /**
     * Set by whoever creates the listener: zero means clear only, and any other value also bumps
     * generation.
     */
    public final int mode;

    public PinDialogDismissListener(ParentLockManager parentLockManager, AlertDialog alertDialog, int n) {
        this.mode = n;
        this.owner = parentLockManager;
        this.dialog = alertDialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        int n = this.mode;
        if (n != 0) {
            AlertDialog alertDialog = this.dialog;
            ParentLockManager parentLockManager = this.owner;
            // Only clear the field if it still points at this dialog, so a newer dialog shown
            // meanwhile keeps its reference.
            if (parentLockManager.pinDialog == alertDialog) {
                parentLockManager.pinDialog = null;
            }
            // A PIN check that captured the earlier generation no longer matches the current
            // value.
            ++parentLockManager.generation;
            return;
        }
        AlertDialog alertDialog = this.dialog;
        ParentLockManager parentLockManager = this.owner;
        if (parentLockManager.pinDialog != alertDialog) return;
        parentLockManager.pinDialog = null;
    }
}
