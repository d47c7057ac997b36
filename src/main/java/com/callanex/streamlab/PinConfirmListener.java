/*
 * Checks a new PIN entered twice in a dialog and, once both checks pass, hands it to PinHashTask
 * on the ParentLockManager executor.
 */
package com.callanex.streamlab;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

/** 校验新 PIN 的格式与两次输入是否一致，然后在后台处理。 */
public final class PinConfirmListener implements View.OnClickListener {
    public final ParentLockManager host;
    public final EditText pinField;
    public final EditText confirmField;
    public final AlertDialog dialog;
    public final Runnable onDone;

    public PinConfirmListener(ParentLockManager host, EditText pinField, EditText confirmField, AlertDialog dlg, Runnable cb) {
        this.host = host; this.pinField = pinField; this.confirmField = confirmField; this.dialog = dlg; this.onDone = cb;
    }

    @Override public final void onClick(View v) {
        ParentLockManager _host = host;
        Activity _act = _host.activity;
        String pinStr = pinField.getText().toString();
        // Format is checked before the two entries are compared. Each failure is shown as a
        // localized error on the field concerned, and the dialog is not dismissed here.
        if (!StreamHelpers.isValidPin(pinStr)) { pinField.setError(StringResources.localize(_act, "请输入4～8位数字")); return; }
        if (!pinStr.equals(confirmField.getText().toString())) { confirmField.setError(StringResources.localize(_act, "两次PIN不一致")); return; }
        // Each accepted click raises the manager's generation and passes the new value to the
        // task. The positive button is disabled before the task is queued.
        final int gen = ++_host.generation;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        _host.executor.execute(new PinHashTask(_host, pinStr, gen, dialog, pinField, onDone));
    }
}
