/*
 * Forwards progress to the EpgManager's handler as ProgressUpdateTask posts tagged with index,
 * throttled by a timestamp kept in slot 0 of the given array.
 */
package com.callanex.streamlab;

import android.os.SystemClock;

// 节流进度监听器：current 为 0 时立即派发，其余情况每 150ms 最多派发一次。
public final class ThrottledProgressListener implements ProgressListener {
    public final EpgManager owner;
    public final long[] lastUpdateTimes;
    public final int index;

    public ThrottledProgressListener(EpgManager epg, long[] times, int index) {
        super();
        owner = epg;
        lastUpdateTimes = times;
        this.index = index;
    }

    @Override
    public final void onProgress(long current, long total) {
        long now = SystemClock.elapsedRealtime();
        long[] store = lastUpdateTimes;
        long lastTime = store[0];
        // For example, with calls at 1000, 1100 and 1160 ms, the 1000 call posts, 1100 is dropped
        // and 1160 posts. A current of 0 always posts and restarts the window.
        if (current == 0 || now - lastTime >= 150L) {
            store[0] = now;
            EpgManager host = owner;
            host.handler.post(new ProgressUpdateTask(host, index, current, total, false));
        }
    }
}
