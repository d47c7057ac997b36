package com.callanex.streamlab;

import android.os.SystemClock;

import java.nio.Buffer;
import java.util.Objects;
import java.util.TreeMap;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.source.SampleStream;

import java.io.IOException;

/**
 * Passes reads through from upstream and feeds each counted sample's size and timestamp to the
 * estimator.
 */
public final class TrackingSampleStream implements SampleStream {
    public Format format;
    public final SampleStream upstream;
    public final BitrateEstimator estimator;
    public final PlaybackClock clock;

    public TrackingSampleStream(SampleStream upstream, BitrateEstimator estimator) {
        PlaybackClock clock = new PlaybackClock();
        this.upstream = upstream;
        this.estimator = estimator;
        this.clock = clock;
    }

    @Override
    public final boolean isReady() {
        return upstream.isReady();
    }

    @Override
    public final void maybeThrowError() throws IOException {
        upstream.maybeThrowError();
    }

    @Override
    public final int readData(FormatHolder holder, DecoderInputBuffer buffer, int flags) {
        int result = upstream.readData(holder, buffer, flags);
        // Peek reads return untouched, without updating format or estimator.
        if ((flags & SampleStream.FLAG_PEEK) != 0) {
            return result;
        }
        // On a format read the holder's format is taken. The estimator restarts when that format changes or
        // the holder is null, so samples of different formats are not measured together.
        if (result == C.RESULT_FORMAT_READ) {
            if (holder == null || !Objects.equals(format, holder.format)) {
                estimator.reset();
            }
            format = holder == null ? null : holder.format;
            return result;
        }
        // Only buffer reads count, and only when the buffer is not the end of stream and its data was read.
        if (result == C.RESULT_BUFFER_READ
                && !buffer.isEndOfStream()
                && (flags & SampleStream.FLAG_OMIT_SAMPLE_DATA) == 0) {
            Buffer data = buffer.data;
            if (data != null) {
                BitrateEstimator estimator = this.estimator;
                long time = buffer.timeUs;
                // The bytes written so far, data.position(), count as the sample size.
                int bytes = data.position();
                clock.getClass();
                long now = SystemClock.elapsedRealtime();
                // Estimator fields change under its own monitor, so they stay consistent for any
                // reader that also locks it.
                synchronized (estimator) {
                    if (time >= 0L && bytes > 0 && now >= 0L) {
                        long latest = estimator.latestTime;
                        // A jump of more than 1 s back or 10 s forward starts a new measurement.
                        if (latest != Long.MIN_VALUE && (time < latest - 1000000L || time > latest + 10000000L)) {
                            estimator.reset();
                        }
                        estimator.latestTime = Math.max(estimator.latestTime, time);
                        estimator.lastSampleTime = now;
                        Long previous = (Long) ((TreeMap) estimator.samples).get(time);
                        TreeMap samples = (TreeMap) estimator.samples;
                        long size = bytes;
                        // Samples with the same timestamp are summed into one entry.
                        samples.put(time, (previous != null ? previous.longValue() : 0L) + size);
                        estimator.totalBytes += size;
                        // Keeps only the last 3 s of samples and at most 4096 entries.
                        while (!((TreeMap) estimator.samples).isEmpty()
                                && ((Long) ((TreeMap) estimator.samples).firstKey() < estimator.latestTime - 3000000L
                                || ((TreeMap) estimator.samples).size() > 4096)) {
                            // Every removal subtracts its value, so totalBytes stays equal to the
                            // sum of the entries. With latest at 10 000 000, keys below 7 000 000
                            // are dropped.
                            estimator.totalBytes -= (Long) ((TreeMap) estimator.samples).pollFirstEntry().getValue();
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final int skipData(long position) {
        int skipped = upstream.skipData(position);
        // Any skip of at least one sample restarts the measurement.
        if (skipped > 0) {
            estimator.reset();
        }
        return skipped;
    }
}
