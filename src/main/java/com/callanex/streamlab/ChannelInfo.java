/*
 * Holds one channel's fields as final strings, and toString returns only the name. The shorter
 * constructors chain into the eight-argument one, which fills defaults and normalizes the optional
 * fields.
 */
package com.callanex.streamlab;

/** One stream source or channel entry. */
public final class ChannelInfo {
    public final String name;
    public final String url;
    public final String key;
    public final String note;
    public final String subtitle;
    public final String tag;
    public final String group;
    public final String extra;

    public ChannelInfo(String name, String url, String key) {
        // Note and extra start empty, the group gets the ungrouped label, and the next constructor
        // adds an empty subtitle and tag.
        this(name, url, key, "", "未分组", "");
    }

    @Override
    public final String toString() {
        return name;
    }

    public ChannelInfo(String name, String url, String key, String note, String group, String extra) {
        this(name, url, key, note, group, extra, "", "");
    }

    public ChannelInfo(String name, String url, String key, String note,
                String group, String extra, String subtitle, String tag) {
        this.name = name;
        this.url = url;
        this.key = key;
        this.note = note;
        // subtitle and tag become empty when null and are trimmed otherwise, while name, url, key
        // and note are stored as given, null included.
        this.subtitle = subtitle == null ? "" : subtitle.trim();
        this.tag = tag == null ? "" : tag.trim();
        // A null, empty or whitespace-only group falls back to the ungrouped label, so " News "
        // becomes "News" and "  " becomes the default; extra only maps null to empty and is not
        // trimmed.
        this.group = group == null || group.trim().isEmpty() ? "未分组" : group.trim();
        this.extra = extra == null ? "" : extra;
    }
}
