/*
 * Immutable pair that ties a MainActivity to one SourceEntry, so both travel together as a single
 * value.
 */
package com.callanex.streamlab;

public final class ActivityRef {
    public final MainActivity activity;
    public final SourceEntry entry;

    public ActivityRef(MainActivity activity, SourceEntry entry) {
        this.activity = activity;
        this.entry = entry;
    }
}
