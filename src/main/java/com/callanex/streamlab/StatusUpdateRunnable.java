/*
 * Posts one load-progress update to the progress task, with a label for the phase: parsing
 * channels and groups, or reading the playlist.
 */
package com.callanex.streamlab;

public final class StatusUpdateRunnable implements Runnable {
    public final MainActivity activity;
    public final int generation;
    public final ConnectProgressTask progressTask;
    public final boolean parsing;
    public final long current;
    public final long total;

    public StatusUpdateRunnable(MainActivity activity, int generation, ConnectProgressTask progressTask, boolean parsing, long current, long total) {
        this.activity = activity;
        this.generation = generation;
        this.progressTask = progressTask;
        this.parsing = parsing;
        this.current = current;
        this.total = total;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        int generation = this.generation;
        ConnectProgressTask progressTask = this.progressTask;
        boolean parsing = this.parsing;
        long current = this.current;
        long total = this.total;
        // The update is dropped if the activity is destroyed or its destroyCounter differs from
        // the generation captured at posting time, so callbacks from an earlier load leave the UI
        // alone.
        if (generation == activity.destroyCounter && !activity.isDestroyed()) {
            progressTask.updateProgress(current, total,
                    parsing ? "正在解析频道和分组…" : "正在读取播放列表…", parsing);
        }
    }
}
