package com.callanex.streamlab;

import backup.BackupBundle;

/**
 * Runs on the lock manager's executor once playback and background work were stopped: applies
 * the confirmed backup (AppInitializer.restoreSnapshot rolls back by itself on failure) and posts
 * the outcome, restore finished or "还原未完成", for the same request.
 */
public final class RestoreBackupTask implements Runnable {
    public final ParentLockManager manager;
    public final BackupBundle bundle;
    public final int requestId;

    public RestoreBackupTask(ParentLockManager manager, BackupBundle bundle, int requestId) {
        this.manager = manager;
        this.bundle = bundle;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        try {
            AppInitializer.restoreSnapshot(((EditorHolder) manager.pendingActions).activity, bundle);
            manager.mainHandler.post(new BackupResultTask(manager, requestId, 2));
        } catch (Exception e) {
            manager.mainHandler.post(new BackupFailureTask(manager, requestId, e, 2));
        }
    }
}
