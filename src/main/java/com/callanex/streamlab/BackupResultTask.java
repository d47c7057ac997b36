/*
 * Reports the outcome of a backup or restore job back to the UI. The mode picks the branch: 0
 * shows a success dialog, 1 shows an error, and any other value finishes a restore. Every branch
 * first asks the manager whether requestId is still current, so a result from a request that has
 * been replaced is dropped without any UI change.
 */
package com.callanex.streamlab;

public final class BackupResultTask implements Runnable {
    public final int mode;
    public final ParentLockManager manager;
    public final int requestId;

    @Override
    public final void run() {
        ParentLockManager manager;
        MainActivity activity;
        switch (this.mode) {
            case 0: {
                manager = this.manager;
                activity = (MainActivity) manager.activity;
                // Checked before touching any dialog so that an old result cannot close the
                // progress dialog of a newer request.
                if (!manager.isCurrent(this.requestId)) return;
                manager.dismissDialog();
                DialogBuilder builder = new DialogBuilder(activity);
                builder.setTitle("备份完成");
                // A null click listener means the button does nothing except close the dialog.
                builder.setMessage("已写入所选文件，可在其他设备的StreamLab中还原。").setPositiveButton(StringResources.localize(activity, "关闭"), null).show();
                return;
            }
            case 1: {
                manager = this.manager;
                if (!manager.isCurrent(this.requestId)) return;
                // A fixed message is shown; no details of the underlying failure reach the user.
                manager.showError("密码不正确、文件损坏或备份格式不受支持。现有数据未修改。");
                return;
            }
            default: {
                // Restore finished: reset playback state and restart the activity.
                manager = this.manager;
                if (!manager.isCurrent(this.requestId)) return;
                manager.dismissDialog();
                // The activity here comes from manager.pendingActions cast to EditorHolder, not
                // from manager.activity as in mode 0.
                activity = ((EditorHolder) manager.pendingActions).activity;
                // Clears the stored last-playback entry and resets channel, index (-1), page (0),
                // category ("@all") and cast state; recreate() comes last, after every reset.
                activity.prefs.edit().remove("last_playback_v1").apply();
                activity.currentChannel = null;
                activity.currentIndex = -1;
                activity.phonePage = 0;
                activity.category = "@all";
                activity.controlsVisible = false;
                activity.castState.reset();
                activity.recreate();
                return;
            }
        }
    }

    public BackupResultTask(ParentLockManager manager, int requestId, int mode) {
        super();
        this.mode = mode;
        this.manager = manager;
        this.requestId = requestId;
    }
}
