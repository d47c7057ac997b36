/*
 * Estimates a bitrate from byte counts recorded against sample times. The constructor's variant
 * chooses the store behind samples: 1 builds a TreeMap keyed by time, which estimateBitrate and
 * reset cast to. Any other value builds an ArrayDeque of {time, bytes} pairs, which
 * evictOldSamples casts to. totalBytes is the running sum these methods share.
 */
package com.callanex.streamlab;

import java.util.ArrayDeque;
import java.util.TreeMap;

public final class BitrateEstimator {
  public final Object samples;
  public long latestTime;
  public long lastSampleTime;
  public long totalBytes;

  public BitrateEstimator(int variant) {
    switch (variant) {
      case 1:
        this.samples = new TreeMap<Long, Long>();
        this.latestTime = Long.MIN_VALUE;
        this.lastSampleTime = -1L;
        return;
      default:
        this.samples = new ArrayDeque<long[]>();
        this.latestTime = -1L;
        this.lastSampleTime = -1L;
    }
  }

  /** Returns the bitrate in bits per second over the sampled span, or -1 when unavailable. */
  public synchronized long estimateBitrate(long l) {
    TreeMap<Long, Long> map = (TreeMap<Long, Long>) samples;
    // An estimate needs two or more samples, a recorded sample time, and a query time no earlier
    // than lastSampleTime and at most 4000 past it.
    if (map.size() < 2
        || lastSampleTime < 0
        || l < lastSampleTime
        || l - lastSampleTime > 4000) {
      return -1;
    }

    long l2 = latestTime - map.firstKey();
    if (l2 < 800000L) {
      return -1;
    }

    // The newest entry's value is left out of the byte count. Example: totalBytes 500000, newest
    // value 100000 and span 1600000 give 400000 * 8000000 / 1600000 = 2000000.
    return Math.round((totalBytes - map.lastEntry().getValue()) * 8_000_000D / l2);
  }

  public synchronized void reset() {
    TreeMap<Long, Long> map = (TreeMap<Long, Long>) samples;
    map.clear();
    latestTime = Long.MIN_VALUE;
    lastSampleTime = -1L;
    totalBytes = 0L;
  }

  public void evictOldSamples(long nowMs) {
    ArrayDeque arrayDeque = (ArrayDeque) samples;
    // Example: at nowMs 10000, samples before 7000 are dropped and their bytes leave totalBytes.
    while (!arrayDeque.isEmpty() && ((long[]) arrayDeque.peekFirst())[0] < nowMs - 3000L) {
      // Only the head is checked, so eviction relies on pairs being queued in ascending time
      // order.
      long[] oldest = (long[]) arrayDeque.removeFirst();
      totalBytes -= oldest[1];
    }
  }
}
