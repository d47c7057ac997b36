/*
 * Media3 calls this listener for transfer events. Only network byte counts are used: each is
 * timestamped with elapsedRealtime and added to holder's network estimator in 100 ms buckets. The
 * initialization, start and end events carry nothing the estimator needs.
 */
package com.callanex.streamlab;

import android.os.SystemClock;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.util.ArrayDeque;

// Feeds network transfer sizes into the shared BitrateEstimator.
public final class TransferMeterListener implements TransferListener {
    public final BitrateStats holder;

    public TransferMeterListener(BitrateStats holder) {
        this.holder = holder;
    }

    @Override
    public final void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {

    }

    @Override
    public final void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {

    }

    @Override
    public final void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
    }

    @Override
    public final void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytes) {
        if (isNetwork) {
            BitrateEstimator bitrateEstimator = holder.network;
            long nowMs = SystemClock.elapsedRealtime();
            // The whole update holds the estimator's lock, so the deque, the timestamps and the
            // total change together when transfers run on several threads.
            synchronized (bitrateEstimator) {
                // Zero or negative counts and a negative clock are dropped before any state
                // changes.
                if (bytes <= 0 || nowMs < 0L) {
                    return;
                }
                // A sample older than the last one resets the history.
                if (bitrateEstimator.lastSampleTime > nowMs) {
                    synchronized (bitrateEstimator) {
                        ((ArrayDeque) bitrateEstimator.samples).clear();
                        bitrateEstimator.lastSampleTime = -1L;
                        bitrateEstimator.latestTime = -1L;
                        bitrateEstimator.totalBytes = 0L;
                    }
                }
                // latestTime marks the first sample since the last reset, while lastSampleTime
                // always moves to the newest one.
                if (bitrateEstimator.latestTime < 0L) {
                    bitrateEstimator.latestTime = nowMs;
                }
                bitrateEstimator.lastSampleTime = nowMs;
                // Samples are grouped into 100 ms buckets of {bucketStartMs, bytes}.
                long bucketMs = nowMs / 100L * 100L;
                // Example: 12345 ms and 12399 ms both map to bucket 12300 and are added into one
                // entry, while 12401 ms opens bucket 12400.
                if (!((ArrayDeque) bitrateEstimator.samples).isEmpty()
                        && ((long[]) ((ArrayDeque) bitrateEstimator.samples).peekLast())[0] == bucketMs) {
                    ((long[]) ((ArrayDeque) bitrateEstimator.samples).peekLast())[1] += (long) bytes;
                } else {
                    ((ArrayDeque) bitrateEstimator.samples).add(new long[]{bucketMs, bytes});
                }
                // totalBytes includes this sample before evictOldSamples(nowMs) runs, so trimming sees
                // the new total.
                bitrateEstimator.totalBytes += (long) bytes;
                bitrateEstimator.evictOldSamples(nowMs);
            }
        }
    }
}
