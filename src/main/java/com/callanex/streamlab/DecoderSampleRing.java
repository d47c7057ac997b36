/*
 * Plain holder with no methods: three parallel arrays of 16 slots, where one sample uses the same
 * index in each, plus head and count, which its users keep in step.
 */
package com.callanex.streamlab;

/**
 * Ring of the last 16 decoder-counter samples the playback watchdog takes once a second
 * (MainActivity.decoderSamples): timestamps holds the sample times, rendered and decoded the
 * frame counts; head is the index of the oldest sample and count the number held.
 * Setting head and count to 0 empties it.
 */
public final class DecoderSampleRing {
    public final long[] timestamps = new long[16];
    public final long[] rendered = new long[16];
    public final long[] decoded = new long[16];
    public int head;
    public int count;
}
