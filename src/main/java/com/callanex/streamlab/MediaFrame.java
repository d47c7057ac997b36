/*
 * Immutable holder for one media frame: its timestamp, flag bits and payload bytes, with the
 * payload array kept as passed in.
 */
package com.callanex.streamlab;

public final class MediaFrame {
    public final int flags;
    public final byte[] payload;
    public final long timestamp;

    public MediaFrame(long timestamp, int flags, byte[] payload) {
        this.flags = flags;
        this.payload = payload;
        this.timestamp = timestamp;
    }
}
