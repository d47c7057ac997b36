/*
 * Pins down the backup rules. Damaged, foreign or password-less input is refused with a fixed
 * message prefix. The preference schema limits keys, types and ranges, and keeps a device's
 * PIN-protected parental settings. An interrupted restore transaction rolls back, while a
 * committed one stays.
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import backup.BackupBundle;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the .slbackup format, the preference schema and the restore transaction. */
@RunWith(RobolectricTestRunner.class)
public final class BackupRulesTest {
    /**
     * Arguments alternate key, value, key, value; an odd count throws
     * ArrayIndexOutOfBoundsException. The bundle carries no files.
     */
    static BackupBundle bundle(Object... keyValues) {
        LinkedHashMap<String, Object> prefs = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) prefs.put((String) keyValues[i], keyValues[i + 1]);
        return new BackupBundle(prefs, new LinkedHashMap<>());
    }

    /**
     * Passes only on an IOException whose message starts with `message`, so "" accepts any such
     * message. Any other exception type propagates and fails the test.
     */
    static void refused(String message, Callable<?> call) throws Exception {
        try {
            call.call();
            fail(message);
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith(message));
        }
    }

    @Test
    public void headerVersionFlagsLengthAndChecksumAreChecked() throws Exception {
        // A null password writes an unencrypted backup, which reads back with a null password.
        byte[] good = BackupFormat.writeBackup(bundle("ui_theme", 2), null);
        assertEquals(2, BackupFormat.readBackup(good, null).prefs.get("ui_theme"));
        byte[][] bad = new byte[4][];
        // Each damaged copy changes one byte of the same good backup, so each refusal has a single
        // cause.
        for (int i = 0; i < bad.length; i++) bad[i] = good.clone();
        bad[0][3] = 'X';             // header
        bad[1][20] = 2;              // version 2
        bad[2][21] = 2;              // flags
        bad[3][bad[3].length - 1] ^= 1;  // payload
        refused("Not a supported backup", () -> BackupFormat.readBackup(bad[0], null));
        refused("Not a supported backup", () -> BackupFormat.readBackup(bad[1], null));
        refused("Bad backup flags", () -> BackupFormat.readBackup(bad[2], null));
        refused("Backup checksum mismatch", () -> BackupFormat.readBackup(bad[3], null));
        // One extra byte at the end must be caught by the length check.
        refused("Bad payload length", () -> BackupFormat.readBackup(java.util.Arrays.copyOf(good, good.length + 1), null));
        byte[] locked = BackupFormat.writeBackup(bundle("ui_theme", 2), "secret1".toCharArray());
        // An encrypted backup read without a password is refused before any decryption.
        refused("Password required", () -> BackupFormat.readBackup(locked, null));
        // A key the reader would refuse is refused when the backup is written.
        refused("Bad preference key", () -> BackupFormat.writeBackup(bundle("", 1), null));
    }

    @Test
    public void schemaAcceptsOnlyKnownKeysTypesAndRanges() throws Exception {
        // Theme 9, an empty favourites set and language "en" must all pass.
        PreferenceSchema.validatePreferences(bundle("ui_theme", 9, "favorites", new java.util.HashSet<String>(), "ui_language", "en").prefs);
        // Refused, in order: an unknown key, a String where an int belongs, theme 10, resize -1,
        // an unsupported language, and two parental keys.
        Object[][] bad = {{"license_key", "x"}, {"ui_theme", "3"}, {"ui_theme", 10}, {"resize", -1}, {"ui_language", "fr"},
                {"parent_enabled", true}, {"parent_pin_hash", "1234"}};
        for (Object[] entry : bad) {
            refused("", () -> {
                PreferenceSchema.validatePreferences(bundle(entry).prefs);
                return null;
            });
        }
        // pickKnownPreferences drops unknown keys instead of refusing the whole map.
        Map picked = PreferenceSchema.pickKnownPreferences(bundle("ui_theme", 1, "license_key", "x").prefs);
        assertEquals(java.util.Collections.singleton("ui_theme"), picked.keySet());
        // EPG options: the offset is limited to -12..12 hours.
        refused("无效 EPG 更新设置", () -> {
            AppInitializer.validateSnapshot(bundle("epg_options_v1", "{\"http://e/\":{\"offset\":13}}"));
            return null;
        });
        // A device with a PIN keeps its own parental settings over the backup's.
        String pin = StreamHelpers.hashPin("1234");
        // The first map is the backup's preferences and the second the device's. The device's
        // enabled flag and PIN hash win.
        Map restored = PreferenceSchema.migratePreferences(bundle("parent_enabled", false, "ui_theme", 1).prefs,
                bundle("parent_pin_hash", pin, "parent_enabled", true).prefs);
        assertEquals(true, restored.get("parent_enabled"));
        assertEquals(pin, restored.get("parent_pin_hash"));
    }

    @Test
    public void unfinishedRestoreRollsBackAndCommittedOneStays() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("streamlab", 0);
        // The directory recoverRestoreTransaction checks: before.bin holds the state from before
        // the restore, and the file "committed" marks a finished restore.
        File transaction = new File(context.getFilesDir(), "restore-transaction");
        for (boolean committed : new boolean[]{false, true}) {
            // Theme 4 stands for the half-restored current state, and before.bin holds theme 2.
            prefs.edit().putInt("ui_theme", 4).commit();
            assertTrue(transaction.mkdir());
            Files.write(new File(transaction, "before.bin").toPath(), BackupFormat.writeBackup(bundle("ui_theme", 2), null));
            if (committed) Files.write(new File(transaction, "committed").toPath(), new byte[]{1});
            // Without the committed marker the theme rolls back to 2; with it, 4 stays. Either way
            // the directory is deleted, which lets mkdir succeed on the second pass.
            AppInitializer.recoverRestoreTransaction(context);
            assertEquals(committed ? 4 : 2, prefs.getInt("ui_theme", 0));
            assertFalse(transaction.exists());
        }
    }
}
