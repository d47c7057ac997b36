/*
 * Defines the known preference keys, each typed as string, boolean, int or string set.
 * pickKnownPreferences filters a map down to those keys, and migratePreferences moves the decoder
 * mode to policy version 1 and can take parental keys from a backup. validatePreferences then
 * rejects unknown keys, wrong types and out-of-range values with IOException.
 */
package com.callanex.streamlab;

import backup.BackupBundle;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class PreferenceSchema {

  /**
   * Which set a key sits in decides the type validatePreferences demands for it.
   */
  public static final HashSet stringKeys =
      toStringSet(
          "ui_language address playlist_url playlist_uri playlist_base playlist_epg"
              + " sources_registry_v1 playlist_options_v1 epg_options_v1"
              + " playlist_sources playlist_files epg_sources recent epg_url parent_pin_hash");

  public static final HashSet booleanKeys =
      toStringSet(
          "ffmpeg_default_applied grid diagnostics playlist_cleared epg_manual epg_disabled"
              + " auto_fullscreen auto_pip auto_reconnect restore_last_playback video_stall_recovery"
              + " gestures"
              + " show_logos show_numbers show_epg_progress show_bitrate parent_enabled"
              + " parent_lock_app parent_lock_settings parent_hide_locked");

  public static final HashSet intKeys =
      toStringSet(
          "decoder_policy_version mode surface queue resize sort groupRepairVersion ui_theme"
              + " ui_font ui_zoom");

  public static final HashSet setKeys =
      toStringSet(
          "name_overrides_v1 favorites deleted_epg_sources hidden_channels hidden_groups"
              + " home_hidden_groups parent_channels parent_groups");

  // Copies only the known schema keys; set values are copied into new sets.
  public static LinkedHashMap pickKnownPreferences(Map source) {
    // Keys are visited in HashSet order, so the result's order follows that, not the source map.
    LinkedHashMap values = new LinkedHashMap();
    for (Object key : allKeys()) {
      String name = (String) key;
      if (source.containsKey(name)) {
        Object value = source.get(name);
        values.put(
            name, value instanceof Set ? new HashSet((Set) value) : value);
      }
    }
    return values;
  }

  public static HashSet<String> allKeys() {
    // A new set is built on every call, so callers may change it freely.
    HashSet keys = new HashSet();
    keys.addAll(stringKeys);
    keys.addAll(booleanKeys);
    keys.addAll(intKeys);
    keys.addAll(setKeys);
    return keys;
  }

  public static void checkIntRange(Map values, String key, int max) throws IOException {
    if (values.containsKey(key)) {
      // A non-Integer value throws ClassCastException; validatePreferences calls this only after
      // its type loop has confirmed that intKeys hold Integers.
      int value = ((Integer) values.get(key)).intValue();
      // Bounds are inclusive. Example: with max 4, the values 0 and 4 pass, and -1 and 5 throw.
      if (value < 0 || value > max) {
        throw new IOException("Invalid preference range: " + key);
      }
    }
  }

  public static HashSet toStringSet(String tokens) {
    // Keys split on single spaces, so two adjacent spaces would add an empty key.
    return new HashSet(Arrays.asList(tokens.split(" ")));
  }

  // Remaps a stored decoder mode to decoder policy version 1.
  public static LinkedHashMap migratePreferences(
      LinkedHashMap preferences, Map backupValues) {
    // The input map is copied, so the caller's map is left unchanged.
    LinkedHashMap migrated = new LinkedHashMap(preferences);
    if (migrated.containsKey("mode")) {
      int old = ((Integer) migrated.get("mode")).intValue();
      // Trace: out-of-range values become 0, and a map already at version 1 keeps its value.
      // Otherwise 1 becomes 2, 2 and 3 become 1, and 0 stays 0. Example: mode 3 with no version
      // becomes 1.
      int policy =
          old < 0 || old > 3
              ? 0
              : Integer.valueOf(1).equals(migrated.get("decoder_policy_version"))
                  ? old
                  : old == 1 ? 2 : old == 2 || old == 3 ? 1 : 0;
      migrated.put("mode", Integer.valueOf(policy));
      migrated.put("decoder_policy_version", Integer.valueOf(1));
      migrated.remove("ffmpeg_default_applied");
    }
    // Parental settings are replaced only when the backup carries a valid PIN verifier.
    Object pin = backupValues.get("parent_pin_hash");
    if (pin instanceof String && StreamHelpers.isValidPinHash((String) pin)) {
      // Iterating over a copy of the keys allows removal without ConcurrentModificationException.
      // Every existing parent_ key is dropped, even ones the backup lacks.
      for (Object oldKey : new HashSet(migrated.keySet())) {
        if (((String) oldKey).startsWith("parent_")) {
          migrated.remove(oldKey);
        }
      }
      for (Object entryObject : backupValues.entrySet()) {
        Map.Entry entry = (Map.Entry) entryObject;
        // Only schema keys are copied, and parent_pin_hash matches the prefix, so the verifier
        // travels with the other parental settings.
        if (((String) entry.getKey()).startsWith("parent_")
            && allKeys().contains(entry.getKey())) {
          migrated.put((String) entry.getKey(), entry.getValue());
        }
      }
    }
    return migrated;
  }

  // Rejects unknown or wrongly typed keys and out-of-range values.
  public static void validatePreferences(Map values) throws IOException {
    for (Object entryObject : values.entrySet()) {
      Map.Entry entry = (Map.Entry) entryObject;
      String key = (String) entry.getKey();
      Object value = entry.getValue();
      boolean typeOk;
      if (stringKeys.contains(key)) {
        typeOk = value instanceof String;
      } else if (booleanKeys.contains(key)) {
        typeOk = value instanceof Boolean;
      } else if (intKeys.contains(key)) {
        typeOk = value instanceof Integer;
      } else {
        // A key found in none of the four sets fails here as unknown.
        typeOk = setKeys.contains(key) && value instanceof Set;
      }
      if (!typeOk) {
        throw new IOException("Unknown preference or type: " + key);
      }
      if (value instanceof Set) {
        Set set = (Set) value;
        // A set may hold at most 20000 members, and each member must be a string of at most 32768
        // characters.
        if (set.size() > 20000) {
          throw new IOException("Set too large");
        }
        for (Object item : set) {
          if (!(item instanceof String) || ((String) item).length() > 32768) {
            throw new IOException("Bad set member");
          }
        }
      }
    }
    if (values.containsKey("name_overrides_v1")) {
      HashSet duplicateKeys = new HashSet();
      for (Object itemObject : (Set) values.get("name_overrides_v1")) {
        String item = (String) itemObject;
        // Validity is checked first because of the short-circuit. The first 66 characters serve as
        // the duplicate key, so two entries sharing that prefix are rejected.
        if (!naming.ChannelNames.isValidNameOverride(item) || !duplicateKeys.add(item.substring(0, 66))) {
          throw new IOException("Invalid or duplicate display name");
        }
      }
    }
    checkIntRange(values, "decoder_policy_version", 1);
    checkIntRange(values, "ui_theme", 9);
    checkIntRange(values, "ui_font", 6);
    checkIntRange(values, "ui_zoom", 5);
    checkIntRange(values, "mode", 3);
    checkIntRange(values, "surface", 1);
    checkIntRange(values, "queue", 2);
    checkIntRange(values, "resize", 4);
    checkIntRange(values, "sort", 2);
    if (values.containsKey("ui_language")
        && !PlaylistParser.isSupportedLanguage((String) values.get("ui_language"))) {
      throw new IOException("Invalid language");
    }
    // An empty verifier passes this check but still fails the rule below when parental mode is
    // enabled.
    Object pin = values.get("parent_pin_hash");
    if (pin != null
        && !pin.equals("")
        && !StreamHelpers.isValidPinHash((String) pin)) {
      throw new IOException("Invalid parent verifier");
    }
    // Only an explicit true needs a verifier; false or an absent key does not.
    if (Boolean.TRUE.equals(values.get("parent_enabled"))
        && (pin == null || !StreamHelpers.isValidPinHash((String) pin))) {
      throw new IOException("Enabled parental mode needs a verifier");
    }
  }
}
