/*
 * Binds channel logos to an ImageView, with a TextView fallback that stays visible until a bitmap
 * arrives. load tries a fixed chain of shortcuts before any network work: the view already waits
 * on this URL, the logo is already drawn, the memory cache, a scheme check and a retry deadline.
 * If none applies, it joins or creates one fetch task per URL. pendingRequests maps each URL to
 * its task and viewTasks maps each view to its task. unbindView and cancelRequest unwind both maps
 * and cancel a task once no view waits on it.
 */
package com.callanex.streamlab;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ChannelLogoLoader {

    /**
     * Target longest side in pixels; decodeThumbnail divides by it to pick the sample size.
     */
    private static final int THUMB_SIZE = 120;
    /**
     * 8 × 1024 × 1024 = 8,388,608, handed to the in-memory bitmap cache.
     */
    private static final int MEMORY_LIMIT = 8 * 1024 * 1024;
    public volatile boolean released;

    public final BitmapLruCache memory = new BitmapLruCache(MEMORY_LIMIT);

    /**
     * Four fixed threads on an unbounded PriorityBlockingQueue, so the pool never grows past four
     * and waiting tasks leave in their Comparable order rather than arrival order. load uses
     * getQueue() to find tasks that have not started.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            4,
            4,
            0L,
            TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<Runnable>());

    /**
     * Single thread on which cancelRequest disconnects connections, so the caller does not block
     * on teardown.
     */
    public final ExecutorService decoder = Executors.newSingleThreadExecutor();

    public final Handler main = new Handler(Looper.getMainLooper());

    /**
     * One live task per normalized URL, so views asking for the same logo share one fetch.
     */
    public final HashMap<String, ImageFetchTask> pendingRequests = new HashMap<>();

    public final WeakHashMap<ImageView, ImageFetchTask> viewTasks = new WeakHashMap<>();

    /**
     * URL to an elapsedRealtime deadline; load and getStatusText treat the URL as backing off
     * until it passes.
     */
    public final MatcherCache retryUntil = new MatcherCache(128, 0.75f, true, 0);

    public final MatcherCache status = new MatcherCache(128, 0.75f, true, 1);

    public long liveMs;

    /**
     * Created lazily by the first network load, because it needs a Context for the cache
     * directory.
     */
    public LogoCacheCastListener disk;

    // Decodes a downsampled logo; oversized or unreadable images yield null.
    public static Bitmap decodeThumbnail(ChannelLogoLoader loader, byte[] data) {
        // First pass reads only the header into bounds, so a huge or broken image costs no pixel
        // memory.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        int width = bounds.outWidth;
        if (width > 0) {
            int height = bounds.outHeight;
            // A failed header parse leaves the sizes non-positive; those, and any side over 16384,
            // return null.
            if (height > 0 && width <= 16384 && height <= 16384) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Longer side divided by THUMB_SIZE, never below 1: a 1000×600 logo gives 1000 /
                // 120 = 8, while a 100×80 one gives 0, which is raised to 1.
                options.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / THUMB_SIZE);
                return BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }
        }
        return null;
    }

    /**
     * Works on views directly, so it runs on the main thread; the view's tag becomes the URL it
     * should show.
     */
    public final void load(String url, ImageView image, TextView fallback) {
        String normalized = url == null ? "" : url.trim();
        if (released) {
            return;
        }
        ImageFetchTask active = viewTasks.get(image);
        // Same URL is already pending for this view, so rebinding would only cancel and restart
        // it.
        if (active != null && active.url.equals(normalized) && !active.cancelled) {
            return;
        }
        // Drops the view's old task first; if this view was its last, the old fetch is cancelled.
        unbindView(image);
        // Tag matches and a drawable is present, so the logo is already on screen.
        if (!normalized.isEmpty() && normalized.equals(image.getTag()) && image.getDrawable() != null) {
            image.setVisibility(View.VISIBLE);
            fallback.setVisibility(View.GONE);
            return;
        }
        // Set before any async work so that showBitmap can reject results meant for an earlier
        // URL.
        image.setTag(normalized);
        image.setImageDrawable(null);
        image.setVisibility(View.VISIBLE);
        fallback.setVisibility(View.VISIBLE);
        if (normalized.isEmpty()) {
            return;
        }

        ViewRefHolder refs = new ViewRefHolder(image, fallback);
        // A hit is shown at once and no task is created.
        Bitmap cached = (Bitmap) memory.get(normalized);
        if (cached != null) {
            status.put(normalized, "成功 / 内存缓存");
            showBitmap(refs, normalized, cached);
            return;
        }

        // Other schemes leave the fallback showing and only record the reason.
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
            status.put(normalized, "不支持的台标地址协议");
            return;
        }
        Long until = (Long) retryUntil.get(normalized);
        // Still inside the back-off window, so no request is made.
        if (until != null && until > SystemClock.elapsedRealtime()) {
            return;
        }
        if (disk == null) {
            disk = new LogoCacheCastListener(
                    9,
                    new File(image.getContext().getApplicationContext().getCacheDir(), "channel-logos-v1"));
        }
        // Reuses a pending task for this URL; only a newly created task is submitted below.
        ImageFetchTask request = pendingRequests.get(normalized);
        boolean fetch = request == null;
        if (fetch) {
            request = new ImageFetchTask(this, normalized);
            pendingRequests.put(normalized, request);
        }
        WeakReference<ImageView> imageRef = new WeakReference<>(image);
        // Kept in refs.pendingTask so that unbindView can remove the same listener added here.
        DetachCleaner cleaner = new DetachCleaner(this, imageRef, request);
        refs.pendingTask = cleaner;
        request.callbacks.put(image, refs);
        viewTasks.put(image, request);
        image.addOnAttachStateChangeListener(cleaner);

        if (fetch) {
            executor.execute(request);
            // Too many queued: drop the oldest request that is still waiting.
            if (executor.getQueue().size() > 96) {
                // Picks the smallest sequence among tasks still in the queue, skipping the one
                // just submitted; tasks already running are not in the queue, so they are never
                // chosen.
                ImageFetchTask oldest = null;
                for (ImageFetchTask item : pendingRequests.values()) {
                    if (item == request || !executor.getQueue().contains(item)) {
                        continue;
                    }
                    if (oldest == null || item.sequence < oldest.sequence) {
                        oldest = item;
                    }
                }
                if (oldest != null) {
                    // Copied first because unbindView removes entries from oldest.callbacks during
                    // the loop.
                    java.util.ArrayList<ImageView> currentViews = new java.util.ArrayList<>(
                            oldest.callbacks.keySet());
                    for (ImageView currentView : currentViews) {
                        if (currentView != null) {
                            unbindView(currentView);
                        }
                    }
                    // Unbinding the last view already cancelled it; this covers a task left with
                    // no views.
                    if (!oldest.cancelled) {
                        cancelRequest(oldest);
                    }
                }
            }
        }

    }

    public final void cancelRequest(ImageFetchTask request) {
        // Clears the map entry only if it still points at this task, so a newer task for the same
        // URL survives.
        if (pendingRequests.get(request.url) == request) {
            pendingRequests.remove(request.url);
        }
        request.cancelled = true;
        // Takes the task off the queue if it has not started; this call does nothing to a running
        // task.
        executor.remove(request);
        HttpURLConnection connection = request.connection;
        // Skipped once decoder is shut down, because execute would then throw
        // RejectedExecutionException.
        if (connection != null && !decoder.isShutdown()) {
            decoder.execute(new ConnectionDisconnectTask(connection, 0));
        }
    }

    public final void unbindView(ImageView image) {
        ImageFetchTask request = viewTasks.remove(image);
        if (request == null) {
            return;
        }
        ViewRefHolder refs = (ViewRefHolder) request.callbacks.remove(image);
        if (refs != null && refs.pendingTask != null) {
            image.removeOnAttachStateChangeListener(refs.pendingTask);
        }
        if (request.callbacks.isEmpty()) {
            cancelRequest(request);
        }
    }

    public final void showBitmap(ViewRefHolder refs, String url, Bitmap bitmap) {
        ImageView image = (ImageView) refs.imageRef.get();
        TextView fallback = (TextView) refs.textRef.get();
        // Ignores results that arrive after release, for a view that has been collected, or for a
        // view now tagged with another URL.
        if (released || image == null || !url.equals(image.getTag())) {
            return;
        }
        image.setVisibility(View.VISIBLE);
        image.setAlpha(1f);
        image.setImageTintList(null);
        image.setImageBitmap(bitmap);
        if (fallback != null) {
            fallback.setVisibility(View.GONE);
        }
    }

    /**
     * Checks in this order: no URL, in flight, back-off (stored text plus a retry-later suffix),
     * stored text, then a not-loaded default.
     */
    public final String getStatusText(String url) {
        String normalized = url == null ? "" : url.trim();
        if (normalized.isEmpty()) {
            return "播放列表未提供台标地址";
        }
        if (pendingRequests.containsKey(normalized)) {
            return "正在加载…";
        }
        Long until = (Long) retryUntil.get(normalized);
        if (until != null && until > SystemClock.elapsedRealtime()) {
            return status.get(normalized) + " / 稍后重试";
        }
        String value = (String) status.get(normalized);
        return value == null ? "尚未加载" : value;
    }
}
