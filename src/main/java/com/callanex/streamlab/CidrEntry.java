/*
 * Holds an IPv4 network with its prefix length and a metric, rejecting prefixes outside 0 to 32.
 */
package com.callanex.streamlab;

public final class CidrEntry {
    public final int metric;
    public final int network;
    public final int prefixLength;

    public CidrEntry(int ip, int prefix, int metric) {
        if (prefix < 0 || prefix > 32) {
            throw new IllegalArgumentException();
        }
        this.prefixLength = prefix;
        // For prefix 24 the mask -1L << 8 keeps the top 24 bits, so 0xC0A8014D becomes 0xC0A80100;
        // prefix 0 gives network 0.
        this.network = (int)((long)ip & (prefix == 0 ? 0 : -1L << 32 - prefix));
        this.metric = metric;
    }
}
