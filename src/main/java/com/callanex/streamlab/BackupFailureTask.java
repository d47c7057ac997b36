/*
 * Reports a backup read, backup write or restore failure through the reporter when run, but only
 * while the given user is still current.
 */
package com.callanex.streamlab;

public final class BackupFailureTask implements Runnable { private final ParentLockManager reporter; private final int userId; private final Exception error; private final int kind;
    public BackupFailureTask(ParentLockManager reporter, int userId, Exception error, int kind) { this.reporter = reporter; this.userId = userId; this.error = error; this.kind = kind; }
    /**
     * kind 0 is read, 1 is write, and any other value is restore; each message ends with the
     * exception's simple class name.
     */
    @Override public final void run() { switch (kind) {
        case 0 -> { if (reporter.isCurrent(userId)) reporter.showError(
                "备份读取失败：" + error.getClass().getSimpleName()); }
        case 1 -> { if (reporter.isCurrent(userId)) reporter.showError(
                "备份写入失败：" + error.getClass().getSimpleName() + "。请检查所选位置及剩余空间。"); }
        default -> { if (reporter.isCurrent(userId)) reporter.showError(
                "还原未完成：" + error.getClass().getSimpleName() + "。已尝试恢复原数据；请重启StreamLab以完成事务检查。"); }
    } } }
