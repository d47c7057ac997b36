/*
 * Plain field holder with no logic. The watchdog keeps the last sample's time, position and counts
 * here and measures a stall from the stallStart pair.
 */
package com.callanex.streamlab;

/**
 * Video-stall detector state of the playback watchdog. Times are elapsedRealtime ms, positions
 * are playback ms; -1 marks "no sample yet", so a fresh window starts from the next sample.
 */
public final class StallState {
    /** Set once a stall was detected; the software-decoder recovery then runs at most once. */
    public boolean active;
    public long lastSampleMs = -1;
    public long stallStartMs = -1;
    public long lastPosition;
    public long stallStartPosition;
    public int lastVideoCount = -1;
    public int lastRenderedCount = -1;
    public int lastAudioCount = -1;
}
