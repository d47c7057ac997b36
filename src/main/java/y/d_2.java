package y;

/**
 * Ring of the last 16 decoder-counter samples the playback watchdog takes once a second
 * (MainActivity.decoderSamples): b holds the sample times, e the rendered and f the decoded
 * frame counts, each a long[16]; c_2 is the index of the oldest sample and d the number held.
 * Setting c_2 and d to 0 empties it.
 */
public final class d_2 {
    public final Object b = new long[16];
    public final Object e = new long[16];
    public final Object f = new long[16];
    public int c_2;
    public int d;
}
