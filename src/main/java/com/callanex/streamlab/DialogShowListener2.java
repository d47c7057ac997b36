/*
 * Once the dialog is shown, styles it and attaches RenameClickListener instances to its positive
 * and neutral buttons.
 */
package com.callanex.streamlab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText input;
    public final boolean label;
    public final String hint;
    public final String password;

    public DialogShowListener2(MainActivity activity, EditText input, boolean finished, String categoryId, String password, AlertDialog backupDialog) {
        this.activity = activity;
        dialog = backupDialog;
        this.input = input;
        label = finished;
        hint = categoryId;
        this.password = password;
    }

    @Override public void onShow(DialogInterface dialog) {
        DialogBuilder.applyStyle(this.dialog);
        // The buttons are wired here because AlertDialog.getButton returns null before the dialog
        // is shown. A listener set directly on a button also replaces the dialog's default click
        // handling, so the dialog does not dismiss on its own.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new RenameClickListener(activity, input, label, hint, password, this.dialog));
        this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new RenameClickListener(activity, label, hint, password, input, this.dialog));
    }
}
