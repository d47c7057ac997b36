/*
 * Handles dismissal for two MainActivity dialogs, chosen by type: 0 handles optionsDialog and any
 * other value handles castDialog. Each branch clears the dialog and its layout, then refreshes the
 * dialog state.
 */
package com.callanex.streamlab;

import android.app.Dialog;
import android.content.DialogInterface;

public final class DialogDismissListener
implements DialogInterface.OnDismissListener {
    public final int type;
    public final MainActivity activity;
    public final Dialog dialog;

    public DialogDismissListener(MainActivity mainActivity, Dialog dialog, int type) {
        this.type = type;
        this.activity = mainActivity;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (type) {
            case 0: {
                MainActivity mainActivity = this.activity;
                // The identity check ignores a dialog that has already been replaced, so a newer
                // dialog's fields stay set.
                if (mainActivity.optionsDialog == this.dialog) {
                    mainActivity.optionsDialog = null;
                    mainActivity.optionsLayout = null;
                    mainActivity.updateDialogState();
                }
                return;
            }
            default: {
                MainActivity mainActivity = this.activity;
                if (mainActivity.castDialog == this.dialog) {
                    mainActivity.castDialog = null;
                    mainActivity.bottomLayout = null;
                    mainActivity.updateDialogState();
                    // Only the cast branch runs onCastDialogClosed, and only after the state
                    // update.
                    mainActivity.onCastDialogClosed();
                }
                return;
            }
        }
    }
}
