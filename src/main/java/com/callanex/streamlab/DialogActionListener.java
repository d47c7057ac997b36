/*
 * Click handler for the PIN dialog's confirm button that checks for a lockout, validates the
 * entered PIN and starts a background hash check. It first reads a lockout time stored under
 * parent_blocked_until; while that time lies in the future, the field shows a wait message in
 * whole seconds. Otherwise a well-formed PIN bumps the manager's generation and disables the
 * confirm button. The PIN, the stored hash and that generation then go to a PinVerifyTask on the
 * manager's executor.
 */
package com.callanex.streamlab;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

/**
 * Click handler whose fields are cast per mode. Mode zero verifies the parental PIN.
 */
public final class DialogActionListener implements View.OnClickListener {
    public final Object callback;
    public final Object dialog;
    public final Object field;
    public final Object owner;

    public final int mode;

    public DialogActionListener(Object owner, Object field, Object dialog, Object callback, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.field = field;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        int n = this.mode;
        ParentLockManager parentLockManager = (ParentLockManager)this.owner;
        EditText editText = (EditText)this.field;
        AlertDialog alertDialog = (AlertDialog)this.dialog;
        Runnable runnable = (Runnable)this.callback;
        long l = System.currentTimeMillis();
        SharedPreferences prefs = (SharedPreferences)parentLockManager.prefs;
        // The remaining lockout is clamped to 0..30000 ms, so even a stored time far ahead never
        // means waiting more than 30 s.
        long l2 = Math.max(0L, Math.min(30000L, prefs.getLong("parent_blocked_until", 0L) - l));
        String message;
        if (l2 > 0L) {
            // Rounds up to whole seconds: 1 ms left shows 1, and 29001 ms shows 30.
            message = "\u8bf7\u5728 " + (l2 + 999L) / 1000L + " \u79d2\u540e\u91cd\u8bd5";
        } else {
            String pin = editText.getText().toString();
            if (!StreamHelpers.isValidPin(pin)) {
                message = StringResources.localize(parentLockManager.activity, "\u8bf7\u8f93\u51654\uff5e8\u4f4d\u6570\u5b57");
            } else {
                // The incremented generation is handed to the task as this attempt's number.
                int attempt = ++parentLockManager.generation;
                // Disabled while the check runs, so repeated clicks do not queue several checks.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                String storedHash = prefs.getString("parent_pin_hash", "");
                parentLockManager.executor.execute(new PinVerifyTask(parentLockManager, pin, storedHash, attempt, alertDialog, runnable, editText));
                return;
            }
        }
        editText.setError(message);
    }
}
