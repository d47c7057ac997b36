/*
 * Holds a fixed set of eight reserved string keys, kept in natural sorted order.
 */
package com.callanex.streamlab;

import java.util.Arrays;
import java.util.TreeSet;

public abstract class ReservedKeys {
    public static final TreeSet<String> RESERVED_KEYS = new TreeSet<>(Arrays.asList("status", "expires", "verified", "last_verified", "high_water", "server_expiry", "original_trial_end", "token"));
}
