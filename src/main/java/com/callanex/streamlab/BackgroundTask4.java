/*
 * Delivers a finished background result to its owner. Kind 0 is a settings string-set update. Kind
 * 1 is an image fetch outcome that updates ChannelLogoLoader's maps and fills every still-live
 * view waiting on that URL.
 */
package com.callanex.streamlab;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.metrics.LogSessionId;
import android.media.metrics.MediaMetricsManager;
import android.os.SystemClock;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * One Runnable for two jobs, chosen by the constructor: kind 0 is a settings update, 1 is an
 * image fetch result.
 */
public final class BackgroundTask4 implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;
    public final Object value;
    public final Object extra;

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ((SettingsScreen) target).updateStringSet((String) value, (String) extra, flag);
                return;
            }
            case 1: {
                ImageFetchTask task = (ImageFetchTask) target;
                final String message = (String) value;
                final boolean ok = flag;
                final Bitmap bmp = (Bitmap) extra;
                // A released loader, or a pending entry for this URL that now points to a
                // different task, makes this result stale, so it is dropped without touching
                // status, caches or callbacks.
                if (task.loader.released || task.loader.pendingRequests.get(task.url) != task) break;
                task.loader.pendingRequests.remove(task.url);
                task.loader.status.put(task.url, message);
                if (ok) {
                    task.loader.retryUntil.remove(task.url);
                    task.loader.memory.put(task.url, bmp);
                } else {
                    // A failed fetch blocks retries for 30 seconds of elapsed realtime; for
                    // example, a failure at 100000 ms stores 130000.
                    task.loader.retryUntil.put(task.url, SystemClock.elapsedRealtime() + 30_000L);
                }
                // The loop works on a snapshot of the callback holders, and the map itself is
                // cleared once all of them have been served.
                final ArrayList<ViewRefHolder> callbacks = new ArrayList(task.callbacks.values());
                for (final ViewRefHolder cb : callbacks) {
                    ImageView target = (ImageView) cb.imageRef.get();
                    if (target != null) {
                        if (cb.pendingTask != null) target.removeOnAttachStateChangeListener(cb.pendingTask);
                        // The view's task mapping is removed only if it still belongs to this
                        // task, so a view already rebound to another URL keeps its newer request.
                        if (task.loader.viewTasks.get(target) == task) task.loader.viewTasks.remove(target);
                    }
                    if (ok) task.loader.showBitmap(cb, task.url, bmp);
                }
                task.callbacks.clear();
                break;
            }
        }
    }

    public BackgroundTask4(ImageFetchTask target, String message, boolean ok, Bitmap bmp) {
        this.kind = 1;
        this.target = target;
        this.value = message;
        this.flag = ok;
        this.extra = bmp;
    }

    public BackgroundTask4(SettingsScreen target, String message, String scopeKey, boolean ok) {
        this.kind = 0;
        this.target = target;
        this.value = message;
        this.extra = scopeKey;
        this.flag = ok;
    }
}
