/*
 * Runs one of two main-activity actions by kind: kind 0 applies a pending edit and reports a
 * cancelled update, and other kinds scroll the list to position.
 */
package com.callanex.streamlab;

public final class MainTaskRunnable2 implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final int position;

    public MainTaskRunnable2(MainActivity host, int position, int kind) {
        this.kind = kind;
        activity = host;
        this.position = position;

    }

    @Override public final void run() { switch (kind) { case 0:
                MainActivity host = activity;
                int session = position;
                // Incrementing destroyCounter makes a repeat run with the same session do nothing.
                if (session != host.destroyCounter) return;
                host.destroyCounter++;
                host.applyPendingEdit(session);
                host.showError("已取消更新，保留原播放列表"); break; default:
                activity.listScroll.scrollTo(0, position); } }
}
