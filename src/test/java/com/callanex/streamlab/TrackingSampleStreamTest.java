/*
 * Feeds TrackingSampleStream from a fake SampleStream and checks the BitrateEstimator it updates:
 * the wrapper passes each sample's size and time to the estimator, and a format read resets it.
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.source.SampleStream;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The video bitrate shown with show_bitrate: samples read through the wrapper feed the estimator. */
@RunWith(RobolectricTestRunner.class)
public final class TrackingSampleStreamTest {
    /** Hands out one 125000-byte sample per read, 0.5 s apart, or a new format when asked. */
    private static final class Source implements SampleStream {
        long timeUs;
        Format nextFormat;

        @Override public boolean isReady() { return true; }
        @Override public void maybeThrowError() {}
        @Override public int skipData(long positionUs) { return 0; }

        @Override
        public int readData(FormatHolder holder, DecoderInputBuffer buffer, int flags) {
            // A pending format is handed out once, ahead of any further sample.
            if (nextFormat != null) {
                holder.format = nextFormat;
                nextFormat = null;
                return C.RESULT_FORMAT_READ;
            }
            // The position left at the end of the 125000-byte buffer counts as the sample's size;
            // each read moves the time on by 0.5 s, so three reads give samples at 0, 0.5 and 1 s.
            buffer.data = ByteBuffer.allocate(125000);
            buffer.data.position(125000);
            buffer.timeUs = timeUs;
            timeUs += 500000;
            return C.RESULT_BUFFER_READ;
        }
    }

    @Test
    public void samplesGiveTheBitrateAndAFormatChangeRestartsIt() {
        Source source = new Source();
        BitrateEstimator estimator = new BitrateEstimator(1);
        TrackingSampleStream stream = new TrackingSampleStream(source, estimator);
        FormatHolder holder = new FormatHolder();
        for (int i = 0; i < 3; i++) {
            stream.readData(holder, new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL), 0);
        }
        // The newest sample is left out: 250000 bytes over 1 s.
        assertEquals(2_000_000L, estimator.estimateBitrate(SystemClock.elapsedRealtime()));

        source.nextFormat = new Format.Builder().setSampleMimeType("video/avc").build();
        stream.readData(holder, new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL), 0);
        // After the format read the estimator has nothing to report and returns -1.
        assertEquals(-1L, estimator.estimateBitrate(SystemClock.elapsedRealtime()));
    }
}
