/*
 * Holds one immutable guide entry and tests whether a given time falls inside the entry's own
 * start and end.
 */
package com.callanex.streamlab;

/**
 * One programme of an XMLTV guide. Times are epoch milliseconds; a negative end means the guide
 * gave no stop time (MediaTrackParser fills it from the next start where it can).
 */
public final class EpgProgram {
    public final long start;
    public final long end;
    public final String channel;
    public final String title;
    public final String description;

    public EpgProgram(long start, long end, String channel, String title, String description) {
        this.start = start;
        this.end = end;
        this.channel = channel;
        this.title = title;
        this.description = description;
    }

    /** On air at `now`: started, and either open-ended or not yet over. */
    public final boolean isAiring(long now) {
        // The end is exclusive: with start 1000 and end 2000, now 2000 gives false, and with end
        // -1 any now from 1000 onward gives true.
        return start <= now && (end < 0 || now < end);
    }
}
