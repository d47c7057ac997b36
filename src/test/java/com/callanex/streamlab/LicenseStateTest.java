/*
 * Checks how stored licence state turns into access. answer writes a response the way a server
 * answer is saved, then AppSettingsUtils.isLicenseValid, hasFullAccess and the overlay's
 * describeStatus are read back. Direct edits to the same preferences simulate state no server
 * wrote, a revocation, a long offline period and a clock set back.
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The licence gate as ActionOverlay shows it: only stored server answers unlock. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LicenseStateTest {
    Activity activity;
    ActionOverlay overlay;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The overlay's prefs are the store AppSettingsUtils reads, so edits made through prefs
        // change what it decides.
        overlay = new ActionOverlay(activity, () -> { });
        prefs = overlay.prefs;
    }

    /**
     * Saves a server-style answer; expires_at is in epoch seconds, not milliseconds.
     */
    void answer(String status, long expiresAtSeconds) throws Exception {
        AppSettingsUtils.saveLicenseResponse(activity, new JSONObject().put("product", "streamlab")
                .put("status", status).put("expires_at", expiresAtSeconds).put("token", "tok"));
    }

    /**
     * Now plus ms, in epoch seconds; for example inSeconds(24 * 3600_000L) is one day ahead.
     */
    static long inSeconds(long ms) { return (System.currentTimeMillis() + ms) / 1000L; }

    @Test
    public void nothingStoredRefuses() {
        assertFalse(AppSettingsUtils.isLicenseValid(activity));
        assertEquals("等待联网验证试用资格", overlay.describeStatus());
        // State that no server answer wrote (no verification mark) unlocks nothing.
        prefs.edit().putString("status", "active").putLong("expires", Long.MAX_VALUE / 2)
                .putLong("last_verified", System.currentTimeMillis()).commit();
        assertFalse(AppSettingsUtils.isLicenseValid(activity));
        assertFalse(AppSettingsUtils.hasFullAccess(activity));
    }

    @Test
    public void trialAllowsRemoteNetworkAndCannotBeExtended() throws Exception {
        // One day of trial gives a valid licence with full access.
        answer("trial", inSeconds(24 * 3600_000L));
        assertTrue(AppSettingsUtils.isLicenseValid(activity));
        assertTrue(AppSettingsUtils.hasFullAccess(activity));
        assertTrue(overlay.describeStatus().startsWith("试用剩余"));
        long end = prefs.getLong("expires", 0L);
        // A later trial answer cannot move the stored end, but its token is still saved.
        answer("trial", inSeconds(48 * 3600_000L));
        assertEquals(end, prefs.getLong("expires", 0L));
        assertEquals("tok", prefs.getString("token", ""));
    }

    @Test
    public void activeTimedAndLifetime() throws Exception {
        // A 30-day activation is valid without full access; only the far expiry below gives full
        // access.
        answer("active", inSeconds(30L * 86400_000L));
        assertTrue(AppSettingsUtils.isLicenseValid(activity));
        assertFalse(AppSettingsUtils.hasFullAccess(activity));
        answer("active", 253402300799L);
        assertTrue(AppSettingsUtils.hasFullAccess(activity));
        assertEquals("已激活 · 永久授权", overlay.describeStatus());
        // Without a server check for longer than the offline limit the licence waits for one.
        long old = System.currentTimeMillis() - AppSettingsUtils.MAX_OFFLINE_MS - 1000L;
        // high_water is moved back as well, so only the offline limit is exceeded and the
        // clock-back rule stays quiet.
        prefs.edit().putLong("last_verified", old).putLong("high_water", old).commit();
        assertFalse(AppSettingsUtils.isLicenseValid(activity));
        assertEquals("等待联网复核授权", overlay.describeStatus());
    }

    @Test
    public void expiredRevokedAndClockBackRefuse() throws Exception {
        // A trial that ended a second ago is refused.
        answer("trial", inSeconds(-1000L));
        assertFalse(AppSettingsUtils.isLicenseValid(activity));
        assertEquals("试用已到期", overlay.describeStatus());
        answer("active", inSeconds(86400_000L));
        // As LicenseTask stores a "revoked" refusal.
        prefs.edit().remove("token").putString("status", "revoked").putLong("expires", 0L).commit();
        assertFalse(AppSettingsUtils.isLicenseValid(activity));
        assertEquals("授权已撤销", overlay.describeStatus());
        answer("active", inSeconds(86400_000L));
        assertTrue(AppSettingsUtils.isLicenseValid(activity));
        // The clock now reads earlier than the last time seen.
        prefs.edit().putLong("high_water", System.currentTimeMillis() + 3600_000L).commit();
        assertFalse(AppSettingsUtils.isLicenseValid(activity));
        assertFalse(AppSettingsUtils.hasFullAccess(activity));
        assertEquals("安全升级后请联网重新验证授权", overlay.describeStatus());
    }
}
