/*
 * Carries one EPG download progress snapshot to the manager, then fires its onChange callback.
 */
package com.callanex.streamlab;

public final class ProgressUpdateTask implements Runnable {
    public final EpgManager manager;
    public final int generation;
    public final long bytes;
    public final long total;
    public final boolean complete;

    public ProgressUpdateTask(EpgManager manager, int generation, long bytes, long total, boolean complete) {
        this.manager = manager;
        this.generation = generation;
        this.bytes = bytes;
        this.total = total;
        this.complete = complete;
    }

    @Override
    public final void run() {
        EpgManager manager = this.manager;
        int generation = this.generation;
        long bytes = this.bytes;
        long total = this.total;
        boolean complete = this.complete;
        // Drops the update if the manager is closed or a newer load has bumped its generation.
        if (manager.closed || generation != manager.generation) {
            return;
        }
        manager.progressBytes = bytes;
        manager.lastProgress = total;
        manager.loaded = complete;
        // The complete flag switches the message from downloading to parsing.
        manager.statusMessage = complete ? "正在解析节目单…" : "正在下载节目单…";
        manager.onChange.run();
    }
}
