/*
 * Finds a media item ID, either in a URL path segment or from a given ID with a recent-media
 * fallback; both methods return an empty string when none is found.
 */
package com.callanex.streamlab;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class VideoIdParser {
    /**
     * Matches a Videos/ segment followed by 32–36 hex digits or dashes, ending at a slash or the
     * end of the path, in any letter case.
     */
    public static final Pattern VIDEO_PATH =
            Pattern.compile("(?i)(?:^|/)Videos/([0-9a-f-]{32,36})(?:/|$)");
    public static final Pattern ID =
            Pattern.compile("(?i)[0-9a-f-]{32,36}");

    public static String resolveId(String id, boolean linked, String mediaId, long mediaAt, long nowMs) {
        if (id != null && ID.matcher(id).matches()) {
            return id.toLowerCase(Locale.ROOT);
        }
        // Falls back to mediaId only when linked and its timestamp is positive, not in the future
        // and under 30 minutes (1,800,000 ms) old. For example, mediaAt 1,000,000 and nowMs
        // 2,700,000 differ by 1,700,000, so mediaId is returned, without lowercasing.
        if (linked
                && mediaId != null
                && !mediaId.isEmpty()
                && mediaAt > 0L
                && nowMs >= mediaAt
                && nowMs - mediaAt < 30L * 60L * 1000L) {
            return mediaId;
        }
        return "";
    }

    public static String extractVideoId(String path) {
        if (path == null) {
            return "";
        }
        Matcher matcher = VIDEO_PATH.matcher(path);
        // Uses find rather than matches, so the segment may sit anywhere in the path; the ID is
        // lowercased.
        return matcher.find() ? matcher.group(1).toLowerCase(Locale.ROOT) : "";
    }
}
