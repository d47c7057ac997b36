/*
 * Mutable holder for two long values, high and low, with no behaviour.
 */
package com.callanex.streamlab;

public final class LongPair {
    public long high;
    public long low;
}
