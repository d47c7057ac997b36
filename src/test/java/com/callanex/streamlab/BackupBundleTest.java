/*
 * Round-trips a bundle through BackupFormat with a password and checks the preferences and file
 * bytes. A wrong password must throw instead of returning data.
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import backup.BackupBundle;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A backup written from a bundle reads back as the same bundle; a wrong password reads nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BackupBundleTest {
    @Test
    public void encryptedBackupRoundTrips() throws Exception {
        LinkedHashMap<String, Object> prefs = new LinkedHashMap<>();
        // Mixing Integer, Boolean and Set values checks that each type comes back as the same
        // type.
        prefs.put("ui_theme", 3);
        prefs.put("show_numbers", true);
        prefs.put("favorites", new LinkedHashSet<>(Arrays.asList("http://a.test/1", "http://a.test/2")));
        LinkedHashMap<String, byte[]> files = new LinkedHashMap<>();
        files.put("playlist-source.m3u", "#EXTM3U\n".getBytes(StandardCharsets.UTF_8));
        // "pw" encrypts the output; the same char array form is used to read it back.
        byte[] data = BackupFormat.writeBackup(new BackupBundle(prefs, files), "pw".toCharArray());

        BackupBundle back = BackupFormat.readBackup(data, "pw".toCharArray());
        // Map equality compares each value with equals, so 3 must return as an Integer and the URL
        // set must hold the same strings.
        assertEquals(prefs, back.prefs);
        // Arrays are compared element by element, because byte[] equals compares references only.
        assertArrayEquals(files.get("playlist-source.m3u"), back.files.get("playlist-source.m3u"));
        try {
            // Any exception type passes; only returning normally fails the test.
            BackupFormat.readBackup(data, "wrong".toCharArray());
            fail();
        } catch (Exception expected) {
            // GCM authentication fails before any data is returned.
        }
    }
}
