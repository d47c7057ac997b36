/*
 * Shows the restore confirmation for a parsed backup, but only if its request is still the
 * manager's current one. It closes the progress dialog and builds a dialog counting the bundle's
 * preferences and files. Restore hands the bundle to DialogClickHandler kind 0; cancel only closes
 * the dialog.
 */
package com.callanex.streamlab;

import backup.BackupBundle;

/**
 * Posted once a backup file was read and validated: the progress dialog closes and the user
 * sees what the backup holds before confirming; the confirmation goes through the PIN check
 * (DialogClickHandler kind 0) before anything is replaced. A stale request does nothing.
 */
public final class BackupSuccessTask implements Runnable {
    public final ParentLockManager manager;
    public final int requestId;
    public final BackupBundle bundle;

    public BackupSuccessTask(ParentLockManager manager, int requestId, BackupBundle bundle) {
        this.manager = manager;
        this.requestId = requestId;
        this.bundle = bundle;
    }

    @Override
    public final void run() {
        // A cancelled or newer request changed the current id, so this result is dropped before
        // any dialog is touched.
        if (!manager.isCurrent(requestId)) return;
        manager.dismissDialog();
        MainActivity activity = (MainActivity) manager.activity;
        DialogBuilder builder = new DialogBuilder(activity);
        builder.setTitle("还原备份？");
        builder.setMessage("备份已校验：设置 " + bundle.prefs.size() + " 项，本地文件 " + bundle.files.size()
                        + " 个。\n还原将替换当前的订阅、收藏与设置。")
                .setPositiveButton(StringResources.localize(activity, "还原"), new DialogClickHandler(manager, 0, bundle))
                .setNegativeButton(StringResources.localize(activity, "取消"), null)
                .show();
    }
}
