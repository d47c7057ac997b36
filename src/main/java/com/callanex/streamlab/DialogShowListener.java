/*
 * Applies DialogBuilder.styleDialog to the stored AlertDialog when Android reports the dialog
 * shown, so styling waits for display.
 */
package com.callanex.streamlab;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;

    public DialogShowListener(AlertDialog dialog) {
        this.dialog=dialog;
    }
    @Override public void onShow(DialogInterface di) {
        DialogBuilder.styleDialog(dialog);
    }
}
