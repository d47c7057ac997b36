/*
 * One class serves two unrelated callbacks, chosen by which constructor built it. The three Object
 * fields hold different types in each form. The progress form keeps the activity, a one-element
 * timestamp array and a ConnectProgressTask, and posts StatusUpdateRunnable objects to the main
 * thread. The forwarding form keeps a Media3 event dispatcher with load data and relays them to a
 * MediaSourceEventListener. Each callback casts the fields to the types of its own form.
 */
package com.callanex.streamlab;

import android.os.SystemClock;

import androidx.media3.common.util.Consumer;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

/** 播放进度节流转发：位置为 0 时立即投递，否则至少间隔 150ms 才向主线程投递一次进度更新。
 *  另一种构造把保存的参数转发给接收者的 onLoadStarted 回调。 */
public final class ThrottledPositionForwarder implements ProgressListener, Consumer {
    public final int kind;
    public final Object target;
    public final Object state;
    public final Object payload;
    /**
     * Holds the tick generation in the progress form and the int passed to onLoadStarted in the
     * forwarding form.
     */
    public final int generation;

    /**
     * Forwarding form: accept passes source.windowIndex, source.mediaPeriodId, holder, mediaOverride and choice to the
     * receiver. onProgress would fail its casts on an object built here.
     */
    public ThrottledPositionForwarder(MediaSourceEventListener.EventDispatcher source, LoadEventInfo holder, MediaLoadData mediaOverride, int choice) {
        this.kind = 2;
        this.target = source;
        this.state = holder;
        this.payload = mediaOverride;
        this.generation = choice;
    }

    @Override
    public void onProgress(long position, long durationMs) {
        MainActivity activity = (MainActivity) target;
        long[] lastSync = (long[]) state;
        ConnectProgressTask playbackApplier = (ConnectProgressTask) payload;
        long now = SystemClock.elapsedRealtime();
        // lastSync[0] is the shared holder for the last post time. Every forwarder given the same
        // array throttles against the same clock.
        long last = lastSync[0];
        // 位置为 0 时不做去抖
        if (position != 0 && now - last < 150) {
            return;
        }
        lastSync[0] = now;
        // The posted runnable carries generation, durationMs and a false flag along with the
        // position, so it can be applied on the main thread.
        activity.mainHandler.post(new StatusUpdateRunnable(activity, generation, playbackApplier,
                false, position, durationMs));
    }

    @Override
    public void accept(Object receiver) {
        MediaSourceEventListener.EventDispatcher source = (MediaSourceEventListener.EventDispatcher) target;
        LoadEventInfo loadEventInfo = (LoadEventInfo) state;
        MediaLoadData mediaLoadData = (MediaLoadData) payload;
        ((MediaSourceEventListener) receiver).onLoadStarted(source.windowIndex, source.mediaPeriodId, loadEventInfo, mediaLoadData, generation);
    }

    /**
     * Progress form: the caller supplies kind and the shared lastSync array, and one array is
     * meant to be reused across calls so the throttle holds.
     */
    public ThrottledPositionForwarder(MainActivity activity, long[] lastSync, int generation,
                           ConnectProgressTask playbackApplier, int kind) {
        this.kind = kind;
        this.target = activity;
        this.state = lastSync;
        this.generation = generation;
        this.payload = playbackApplier;
    }
}
