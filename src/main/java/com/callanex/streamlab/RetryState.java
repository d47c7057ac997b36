/*
 * Mutable retry bookkeeping, with fixed delays of 2, 5 and 10 seconds.
 */
package com.callanex.streamlab;

public final class RetryState {
    public static final long[] DELAYS_MS = {2000L, 5000L, 10000L};
    public int attempt;
    public long lastAttemptTime;
    public long nextDelay;
    public long startTime;
    public boolean exhausted;
}
