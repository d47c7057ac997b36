package com.callanex.streamlab;

/**
 * Clock handle of TrackingSampleStream. It holds no state: the stream reads
 * SystemClock.elapsedRealtime() directly and only null-checks this handle first.
 */
public final class PlaybackClock {
}
