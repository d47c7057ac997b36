/*
 * Cancel listener for the PIN dialog. Cancelling passes the stored action to the lock manager's
 * finishPending, so the manager, not the dialog, settles what happens to the action the PIN was
 * guarding.
 */
package com.callanex.streamlab;

import android.content.DialogInterface;

/**
 * Cancelling the dialog hands the pending action to owner.finishPending.
 */
public final class PinDialogCancelListener implements DialogInterface.OnCancelListener {
    public final ParentLockManager owner;
    public final Runnable action;

    public PinDialogCancelListener(ParentLockManager owner, Runnable action) {
        this.owner = owner;
        this.action = action;
    }

    public final void onCancel(DialogInterface dialogInterface) {
        ParentLockManager owner = this.owner;
        Runnable action = this.action;
        owner.finishPending(action);
    }
}
