/*
 * Receives codec configuration, timed frame payloads and integer event codes, and sends
 * opcode-tagged wire messages that return an int.
 */
package com.callanex.streamlab;

public interface PlayerEventSink {
    void onConfig(String codecId);
    void onFrame(long timeUs, long durationUs, int flags, byte[] payload);
    void onEvent(int code);
    int sendWire(byte[] sid, int opcode, byte[] payload, int length);
}
