/*
 * A LinkedHashMap from Pattern to a reusable Matcher. Its size is capped by tier: 256 for tiers 0
 * and 1, 20000 for tier 2, 4 for tier 3 and 32 otherwise.
 */
package com.callanex.streamlab;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MatcherCache extends LinkedHashMap {
    public final int sizeTier;

    public MatcherCache(int capacity, float loadFactor, boolean accessOrder, int sizeTier) {
        super(capacity, loadFactor, accessOrder);
        this.sizeTier = sizeTier;
    }

    /**
     * A hit resets the cached matcher to the new input and returns that same instance, so a caller
     * must finish with it before the next lookup of that pattern.
     */
    public static Matcher getMatcher(MatcherCache cache, String input, Pattern pattern) {
        Matcher m = (Matcher) cache.get(pattern);
        if (m == null) {
            m = pattern.matcher(input);
            cache.put(pattern, m);
        } else {
            m.reset(input);
        }
        return m;
    }

    @Override public final boolean removeEldestEntry(Map.Entry eldest) {
        switch (sizeTier) {
            // This is checked after each put: in tier 3 the fifth entry evicts the eldest, leaving
            // four.
            case 0: return size() > 256;
            case 1: return size() > 256;
            case 2: return size() > 20000;
            case 3: return size() > 4;
            default: return size() > 32;
        }
    }
}
