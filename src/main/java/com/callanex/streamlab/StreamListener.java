/*
 * Callback for stream data: raw packets, and frames that carry a timestamp and flags.
 */
package com.callanex.streamlab;

public interface StreamListener {
    public void packet(byte[] data);

    public void frame(long timestamp, int flags, byte[] data);
}
