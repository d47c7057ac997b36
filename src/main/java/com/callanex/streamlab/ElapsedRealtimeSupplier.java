/*
 * Gives milliseconds since boot, counting time spent in deep sleep, as a LongSupplier.
 */
package com.callanex.streamlab;

public final class ElapsedRealtimeSupplier implements java.util.function.LongSupplier {
    @Override
    public final long getAsLong() {
        return android.os.SystemClock.elapsedRealtime();
    }
}
