/*
 * Pushes download progress to an update screen, doing nothing once the activity is finishing or
 * destroyed.
 */
package com.callanex.streamlab;

public final class ProgressUpdater implements Runnable {
    public final OnlineUpdateActivity activity;
    public final long done;
    public final long total;

    public ProgressUpdater(OnlineUpdateActivity activity, long done, long total) {
        this.activity = activity;
        this.done = done;
        this.total = total;
    }

    @Override
    public void run() {
        int i = OnlineUpdateActivity.NO_FLAGS;
        OnlineUpdateActivity activity = this.activity;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Integer percent of done over total, so 512 of 2048 gives 25; total must be positive.
        int percent = (int) ((this.done * 100) / this.total);
        activity.progressBar.setProgress(percent);
        activity.statusText.setText("下载中 " + percent + "%");
    }
}
