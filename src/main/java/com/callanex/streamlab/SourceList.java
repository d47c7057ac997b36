/*
 * Source entries are split into playlist and EPG groups and are added or replaced only after their
 * URL passes checks. Category names become a media route selector. Cue groups are kept sorted by
 * start time, and lookups give the cues active at a time and the next or previous time they
 * change. Each use casts entries to its own type, so one instance must hold one kind of item.
 */
package com.callanex.streamlab;

import android.os.Bundle;

import androidx.media3.extractor.text.CuesWithTiming;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.net.URI;
import java.util.ArrayList;

// Depending on use, the list holds source entries, control category names or timed cue groups.
public final class SourceList {
    public ArrayList entries;

    public SourceList(int kind) {
        entries = new ArrayList<>();
    }

    /**
     * Leaves entries null; toBundle returns an empty selector in that case.
     */
    public SourceList() {}

    /**
     * Every entry whose kind is not epg counts as a playlist source, in list order.
     */
    public ArrayList<SourceEntry> playlistSources() {
        ArrayList out = new ArrayList<>();
        for (Object entry : entries) {
            SourceEntry item = (SourceEntry) entry;
            if (!item.kind.equals("epg")) out.add(item);
        }
        return out;
    }

    public ArrayList<SourceEntry> epgSources() {
        ArrayList out = new ArrayList<>();
        for (Object entry : entries) {
            SourceEntry item = (SourceEntry) entry;
            if (item.kind.equals("epg")) out.add(item);
        }
        return out;
    }

    /**
     * Entries match on kind plus label. A match whose new detail is empty or unchanged is left
     * alone and returns false. A match with a different detail is replaced at its position. No
     * match appends, and true means the list changed.
     */
    public boolean addOrUpdate(SourceEntry cat) {
        if (!isValidSource(cat)) return false;
        for (int i = 0; i < entries.size(); i++) {
            SourceEntry existing = (SourceEntry) entries.get(i);
            if (!existing.kind.equals(cat.kind) || !existing.label.equals(cat.label)) continue;
            if (cat.detail.isEmpty() || existing.detail.equals(cat.detail)) return false;
            entries.set(i, cat);
            return true;
        }
        entries.add(cat);
        return true;
    }

    /**
     * The label is the URL; empty labels and labels with line breaks fail. File entries need a
     * content URI with an authority, while playlist and epg entries need http or https with a
     * host. Any other kind, or a parse error, gives false.
     */
    public static boolean isValidSource(SourceEntry cat) {
        try {
            String kind = cat.kind;
            String url = cat.label;
            if (cat.label.isEmpty() || url.indexOf('\n') >= 0 || url.indexOf('\r') >= 0) return false;
            URI uri = new URI(url);
            if ("file".equals(kind)) return "content".equalsIgnoreCase(uri.getScheme()) && uri.getAuthority() != null;
            if ("playlist".equals(kind) || "epg".equals(kind)) {
                return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    public androidx.mediarouter.media.MediaRouteSelector toBundle() {
        if (entries == null) return androidx.mediarouter.media.MediaRouteSelector.EMPTY;
        return new androidx.mediarouter.media.MediaRouteSelector.Builder().addControlCategories(entries).build();
    }

    // -9223372036854775807L marks an unset time below.
    public ImmutableList getCuesAtTimeUs(long timeUs) {
        // index points past the last group started at or before timeUs, so index - 1 is the
        // candidate.
        int index = indexOfCuesStartingAfter(timeUs);
        if (index == 0) {
            return ImmutableList.of();
        }
        CuesWithTiming cues = (CuesWithTiming) entries.get(index - 1);
        long endTimeUs = cues.endTimeUs;
        // With groups [0,5) and [10,…), time 7 gives index 1, but group 0 ended at 5, so the
        // result is empty.
        if (endTimeUs != -9223372036854775807L && timeUs >= endTimeUs) {
            return ImmutableList.of();
        }
        return cues.cues;
    }

    /**
     * Gives Long.MIN_VALUE when no change lies after timeUs. Before the first start, that start is
     * next. Otherwise, at the first later start, an end of the previous group lying between timeUs
     * and that start comes first. For example, groups [0,5) and [10,…) give 5 at time 3 and 10 at
     * time 7.
     */
    public long getNextCueChangeTimeUs(long timeUs) {
        if (entries.isEmpty()) {
            return Long.MIN_VALUE;
        }
        if (timeUs < ((CuesWithTiming) entries.get(0)).startTimeUs) {
            return ((CuesWithTiming) entries.get(0)).startTimeUs;
        }
        for (int i = 1; i < entries.size(); i++) {
            long startTimeUs = ((CuesWithTiming) entries.get(i)).startTimeUs;
            if (timeUs < startTimeUs) {
                long previousEndUs = ((CuesWithTiming) entries.get(i - 1)).endTimeUs;
                if (previousEndUs != -9223372036854775807L && previousEndUs > timeUs && previousEndUs < startTimeUs) {
                    return previousEndUs;
                }
                return startTimeUs;
            }
        }
        long lastEndUs = ((CuesWithTiming) Iterables.getLast(entries)).endTimeUs;
        if (lastEndUs != -9223372036854775807L && timeUs < lastEndUs) {
            return lastEndUs;
        }
        return Long.MIN_VALUE;
    }

    /**
     * Inserts after the last group with an equal or earlier start, so equal starts keep arrival
     * order. It reports whether the new cues are active at currentTimeUs, which fails if a group
     * placed after them has started by then. For example, adding start 5 at time 9 to starts 0 and
     * 8 gives false, because 8 ≤ 9.
     */
    public boolean addCues(CuesWithTiming cues, long currentTimeUs) {
        long startTimeUs = cues.startTimeUs;
        Preconditions.checkArgument(startTimeUs != -9223372036854775807L);
        boolean activeNow = startTimeUs <= currentTimeUs && (cues.endTimeUs == -9223372036854775807L || currentTimeUs < cues.endTimeUs);
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (startTimeUs >= ((CuesWithTiming) entries.get(i)).startTimeUs) {
                entries.add(i + 1, cues);
                return activeNow;
            }
            if (((CuesWithTiming) entries.get(i)).startTimeUs <= currentTimeUs) {
                activeNow = false;
            }
        }
        entries.add(0, cues);
        return activeNow;
    }

    public void clear() {
        entries.clear();
    }

    /**
     * Gives the latest start or end at or before timeUs, or the unset marker when the list is
     * empty or timeUs precedes the first start. An exact start match wins. Otherwise the previous
     * group's end is used if it has passed, else its start.
     */
    public long getPreviousCueChangeTimeUs(long timeUs) {
        if (!entries.isEmpty() && timeUs >= ((CuesWithTiming) entries.get(0)).startTimeUs) {
            for (int i = 1; i < entries.size(); i++) {
                long startTimeUs = ((CuesWithTiming) entries.get(i)).startTimeUs;
                if (timeUs == startTimeUs) {
                    return startTimeUs;
                }
                if (timeUs < startTimeUs) {
                    CuesWithTiming previous = (CuesWithTiming) entries.get(i - 1);
                    long previousEndUs = previous.endTimeUs;
                    if (previousEndUs != -9223372036854775807L && previousEndUs <= timeUs) {
                        return previousEndUs;
                    }
                    return previous.startTimeUs;
                }
            }
            CuesWithTiming last = (CuesWithTiming) Iterables.getLast(entries);
            long lastEndUs = last.endTimeUs;
            if (lastEndUs != -9223372036854775807L && timeUs >= lastEndUs) {
                return lastEndUs;
            }
            return last.startTimeUs;
        }
        return -9223372036854775807L;
    }

    /**
     * Drops every group before the last one started, and that one too if its end is set and before
     * timeUs. For example, starts 0, 5 and 10 with the group at 5 ending at 8, at time 9, give
     * index 2, and both earlier groups go.
     */
    public void discardCuesBeforeTimeUs(long timeUs) {
        int index = indexOfCuesStartingAfter(timeUs);
        if (index == 0) {
            return;
        }
        long endTimeUs = ((CuesWithTiming) entries.get(index - 1)).endTimeUs;
        entries.subList(0, endTimeUs == -9223372036854775807L || endTimeUs >= timeUs ? index - 1 : index).clear();
    }

    // Index of the first cue group starting after timeUs, or the list size if there is none.
    public int indexOfCuesStartingAfter(long timeUs) {
        // Linear scan; relies on the start-sorted order kept by `addCues`.
        for (int i = 0; i < entries.size(); i++) {
            if (timeUs < ((CuesWithTiming) entries.get(i)).startTimeUs) {
                return i;
            }
        }
        return entries.size();
    }
}
