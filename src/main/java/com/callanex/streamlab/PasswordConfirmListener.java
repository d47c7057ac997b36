/*
 * Handles the confirm button of a backup password dialog. It checks the typed password, then
 * clears the field, closes the dialog and starts a verify or export job on the lock manager's
 * executor, tracked by a progress entry.
 */
package com.callanex.streamlab;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

public final class PasswordConfirmListener implements View.OnClickListener {
    public final ParentLockManager owner;
    public final EditText passwordField;
    public final boolean requirePassword;
    public final AlertDialog dialog;
    public final ListItemAction backupJob;

    public PasswordConfirmListener(ParentLockManager owner, EditText passwordField, boolean requirePassword, AlertDialog dialog, ListItemAction backupJob) {
        this.owner = owner;
        this.passwordField = passwordField;
        this.requirePassword = requirePassword;
        this.dialog = dialog;
        this.backupJob = backupJob;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = (MainActivity) owner.activity;
        String password = passwordField.getText().toString();
        String errorMessage = null;
        // A required password must be non-empty. An optional one may be empty but otherwise needs
        // six or more characters, so "abc" is rejected and "" passes.
        if (requirePassword && password.isEmpty()) {
            errorMessage = "请输入密码";
        } else if (!requirePassword && !password.isEmpty() && password.length() < 6) {
            errorMessage = "密码至少6位";
        }
        if (errorMessage != null) {
            passwordField.setError(StringResources.translate(activity, errorMessage));
            // On error the dialog stays open so the user can try again.
            return;
        }
        // The password is copied to a char array before the field is cleared.
        char[] secret = password.toCharArray();
        passwordField.setText("");
        dialog.dismiss();
        // For kind 0 the payload is the backup bytes to verify; for any other kind it is the Uri
        // to export to.
        if (backupJob.kind == 0) {
            ParentLockManager manager = (ParentLockManager) backupJob.owner;
            byte[] backup = (byte[]) backupJob.payload;
            int taskId = manager.showProgress("校验备份");
            manager.executor.execute(new BackgroundTask(manager, backup, secret, taskId, 0));
        } else {
            ParentLockManager manager = (ParentLockManager) backupJob.owner;
            Uri target = (Uri) backupJob.payload;
            int taskId = manager.showProgress("导出备份");
            manager.executor.execute(new BackgroundTask(manager, secret, target, taskId));
        }
    }
}
