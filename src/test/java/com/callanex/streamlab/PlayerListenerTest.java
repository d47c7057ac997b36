/*
 * Checks which player errors PlayerListener retries, reading the outcome from
 * MainActivity.playbackFailed. setUp builds the activity without driving its lifecycle and fills
 * in by hand only the status label and the ExoPlayer that the listener uses. retried builds a
 * PlaybackException with the given error code, optionally wrapping an InvalidResponseCodeException
 * one level deep, and passes it to onPlayerError. One test lists the HTTP statuses that win over
 * the code, and the other lists the codes that decide when no status is present.
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.TextView;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.IOException;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** PlayerListener's retry rule: the HTTP status decides when there is one, else the error code. */
@RunWith(RobolectricTestRunner.class)
public final class PlayerListenerTest {
    private MainActivity activity;
    private PlayerListener listener;

    @Before
    public void setUp() {
        // get() without setup() skips onCreate, so the fields the listener touches are assigned
        // below.
        activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.castStatusLabel = new TextView(activity);
        ExoPlayer player = new ExoPlayer.Builder(activity).build();
        activity.player = player;
        listener = new PlayerListener(activity, player);
    }

    /** A failure that is not retried sets playbackFailed (the retry path leaves it alone). */
    private boolean retried(int httpStatus, int errorCode) {
        activity.playbackFailed = false;
        // Status 0 means no HTTP cause at all, so only the error code can decide.
        IOException cause = httpStatus == 0 ? null : new HttpDataSource.InvalidResponseCodeException(httpStatus,
                null, null, Collections.emptyMap(), new DataSpec(Uri.parse("http://127.0.0.1/live.m3u8")), new byte[0]);
        // The status is found anywhere in the cause chain.
        listener.onPlayerError(new PlaybackException("test", new IOException(cause), errorCode));
        return !activity.playbackFailed;
    }

    @Test
    public void transientHttpStatusesAreRetriedWhateverTheCode() {
        // 408, 429 and 503 are retried even under the bad-status code.
        assertTrue(retried(408, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS));
        assertTrue(retried(429, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS));
        assertTrue(retried(503, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS));
        // 404 is not retried even under the network-failure code, so a status wins over the code;
        // 600 is not retried either.
        assertFalse(retried(404, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED));
        assertFalse(retried(600, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS));
    }

    @Test
    public void withoutStatusOnlyNetworkAndLiveWindowCodesAreRetried() {
        assertTrue(retried(0, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED));
        assertTrue(retried(0, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT));
        assertTrue(retried(0, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW));
        assertTrue(retried(0, PlaybackException.ERROR_CODE_TIMEOUT));
        assertFalse(retried(0, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND));
        // File-not-found and decoder-init codes end playback without a retry.
        assertFalse(retried(0, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED));
    }
}
