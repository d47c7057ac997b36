/*
 * Resolves the names shown for channels and groups. A rename stored for an item wins over the
 * playlist's own name. Renames are keyed by a type prefix plus a hash, so URLs and group names
 * never appear in the stored entries. renamePlaylist copies the stored set, drops the item's old
 * entry, validates and adds the new one, then commits. A caller that took currentKey earlier is
 * refused if the set changed in between.
 */
package naming;

import android.content.SharedPreferences;

import com.callanex.streamlab.ChannelInfo;
import com.callanex.streamlab.MainActivity;
import com.callanex.streamlab.StreamHelpers;
import com.callanex.streamlab.StringResources;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Collator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Display names of channels and groups. The user's renames live on this device only, in the
 * string set "name_overrides_v1": each entry is a 66-character key ("c:" for a channel URL or
 * "g:" for a group name, then the hex SHA-256 of it) followed by the new name. Without an entry
 * the playlist's own name shows.
 */
public final class ChannelNames {
    public static final String PREF = "name_overrides_v1";
    public final MainActivity activity;
    public final SharedPreferences prefs;

    public ChannelNames(MainActivity activity) {
        this.activity = activity;
        this.prefs = activity.prefs;
    }

    /**
     * The result must be 66 characters for isValidNameOverride and override to accept it: a
     * 2-character prefix plus 64 hex digits for the 32-byte digest. A null item is hashed as the
     * empty string, so null and "" share one key.
     */
    public static String overrideKey(boolean group, String item) {
        try {
            return (group ? "g:" : "c:") + StreamHelpers.toHex(MessageDigest.getInstance("SHA-256")
                    .digest((item == null ? "" : item).getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            // SHA-256 is on every Java platform.
            throw new IllegalStateException(e);
        }
    }

    /** Key, then a non-blank name of at most 160 characters (the rename dialog's limit). */
    public static boolean isValidNameOverride(String entry) {
        // An entry of exactly 66 characters is a bare key with no name, so it is refused. The
        // upper bound is 66 + 160 = 226 characters.
        if (entry == null || entry.length() <= 66 || entry.length() > 66 + 160) return false;
        if (!entry.startsWith("c:") && !entry.startsWith("g:")) return false;
        // Only 0-9 and lower-case a-f are accepted between the prefix and the name, so upper-case
        // hex is refused.
        for (int i = 2; i < 66; i++) {
            char ch = entry.charAt(i);
            if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'f')) return false;
        }
        // The name part must contain a non-whitespace character. For example, a key followed by "
        // " is refused.
        return !entry.substring(66).trim().isEmpty();
    }

    public final String override(boolean group, String item) {
        String key = overrideKey(group, item);
        // Every entry is scanned and the first one that starts with the key returns its name.
        // renamePlaylist keeps at most one entry per key. No match gives null, and the callers
        // then fall back.
        for (String entry : prefs.getStringSet(PREF, new HashSet<String>())) {
            if (entry.startsWith(key) && entry.length() > 66) return entry.substring(66);
        }
        return null;
    }

    public final String displayName(ChannelInfo channel) {
        String name = override(false, channel.url);
        // Never returns null: a rename comes first, then the playlist name, then "".
        return name != null ? name : channel.name == null ? "" : channel.name;
    }

    public final String channelTitle(ChannelInfo channel) {
        return displayName(channel);
    }

    public final String groupTitle(String group) {
        String name = override(true, group);
        // A group without a rename shows its name as passed through StringResources.localize.
        return name != null ? name : StringResources.localize(activity, group);
    }

    public final Locale locale() {
        return activity.getResources().getConfiguration().getLocales().get(0);
    }

    public final Collator collator() {
        return Collator.getInstance(locale());
    }

    /**
     * Snapshot of the stored renames, taken when the rename dialog opens, so a save over renames
     * changed meanwhile fails instead of overwriting them.
     */
    public final String currentKey() {
        // Set.hashCode sums the element hashes, so the value does not depend on iteration order,
        // only on which entries are stored.
        return Integer.toHexString(prefs.getStringSet(PREF, new HashSet<String>()).hashCode());
    }

    /**
     * Sets the name of channel URL or group `key`; an empty name restores the playlist's name.
     * Throws IllegalArgumentException when the renames changed since `before` or cannot be saved.
     */
    public final void renamePlaylist(String before, String key, String newName, boolean isGroup) {
        // A null snapshot skips the concurrency check completely.
        if (before != null && !before.equals(currentKey())) throw new IllegalArgumentException("changed");
        String prefix = overrideKey(isGroup, key);
        // The set returned by SharedPreferences must not be modified, so a copy is edited and
        // written back.
        Set<String> entries = new HashSet<>(prefs.getStringSet(PREF, new HashSet<String>()));
        // Iterating a second copy allows removal while looping. Every old entry for this item is
        // dropped, so a rename replaces the old one and an empty name just deletes it.
        for (String entry : new HashSet<>(entries)) if (entry.startsWith(prefix)) entries.remove(entry);
        String name = newName == null ? "" : newName.trim();
        if (!name.isEmpty()) {
            // A trimmed name longer than 160 characters fails here and throws before anything is
            // written, so the earlier rename stays.
            if (!isValidNameOverride(prefix + name)) throw new IllegalArgumentException("invalid");
            entries.add(prefix + name);
        }
        // commit writes synchronously and returns false on a failed write, which is reported as
        // "not saved".
        if (!prefs.edit().putStringSet(PREF, entries).commit()) throw new IllegalArgumentException("not saved");
    }
}
