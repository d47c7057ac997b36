/*
 * Reads the "streamlab" preferences to choose a theme index, a palette and a localized
 * configuration, and builds the focus-aware rounded backgrounds that rows and dialogs use. Licence
 * state lives apart, in "streamlab-license". saveLicenseResponse records a server answer with the
 * time it was verified. isLicenseValid checks status, clock, expiry and offline age, and
 * hasFullAccess narrows that to a trial or lifetime licence. The remaining helpers create the cast
 * relay token once, compare calendar days and ask a router entry to release a transcode.
 */
package com.callanex.streamlab;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ScrollView;

import androidx.core.graphics.ColorUtils;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * App-wide theme, language and licence-state helpers. The licence state is only ever written from
 * a server answer (saveLicenseResponse) or from the server's refusals (LicenseTask,
 * BackgroundTask3), under the ReservedKeys names in "streamlab-license".
 */
public abstract class AppSettingsUtils {
    /**
     * Full-window panels, one per entry of UrlUtil.themeNames. Index 0 follows the system night
     * mode; 3, 8 and 9 are the light themes.
     */
    public static final int[] themeStyles = {
        android.R.style.Theme_DeviceDefault_DayNight,
        android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen,
        android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen,
        android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen,
        android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen,
        android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen,
        android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen,
        android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen,
        android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen,
        android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen};

    /** Floating panels (the channel browser), indexed like themeStyles. */
    public static final int[] dialogThemes = {
        android.R.style.Theme_DeviceDefault_Dialog_NoActionBar,
        android.R.style.Theme_DeviceDefault_Dialog_NoActionBar,
        android.R.style.Theme_DeviceDefault_Dialog_NoActionBar,
        android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar,
        android.R.style.Theme_DeviceDefault_Dialog_NoActionBar,
        android.R.style.Theme_DeviceDefault_Dialog_NoActionBar,
        android.R.style.Theme_DeviceDefault_Dialog_NoActionBar,
        android.R.style.Theme_DeviceDefault_Dialog_NoActionBar,
        android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar,
        android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar};

    /** An expiry at or past this (9999-12-31, in ms) is a lifetime licence, as ActionOverlay shows it. */
    public static final long PERMANENT_EXPIRY = 253402300739000L;
    /**
     * An active licence must have been confirmed by the server within 30 days. describeStatus
     * already asks for a recheck after 7 days while the licence still works.
     */
    public static final long MAX_OFFLINE_MS = 30L * 24L * 3600_000L;

    public static int getThemeIndex(Context context) {
        int index = context.getSharedPreferences("streamlab", Context.MODE_PRIVATE).getInt("ui_theme", 1);
        // A missing value gives 1, and a stored index outside themeNames also falls back to 1.
        return index >= 0 && index < UrlUtil.themeNames.length ? index : 1;
    }

    public static boolean isDarkTheme(Context context) {
        int index = getThemeIndex(context);
        // Index 0 masks the night bits of uiMode, so it follows the device each time it is asked.
        if (index == 0) return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // This list must agree with the Light entries of themeStyles and dialogThemes.
        return index != 3 && index != 8 && index != 9;
    }

    public static ThemePalette getPalette(Context context) {
        return UrlUtil.schemeOrDefault(getThemeIndex(context), isDarkTheme(context));
    }

    /**
     * Rounded background that shows the accent frame when focused, pressed or selected, so rows
     * stay visible under a D-pad. Color 0 leaves the normal state transparent.
     */
    public static Drawable createButtonBackground(Context context, int color) {
        ThemePalette palette = getPalette(context);
        GradientDrawable active = new GradientDrawable();
        // The highlight blends 22% accent into the row colour, or into the palette background when
        // color is 0, so the active state is never transparent.
        active.setColor(ColorUtils.blendARGB(color == 0 ? palette.background : color, palette.accent, 0.22F));
        active.setCornerRadius(DialogBuilder.dp(context, 8));
        active.setStroke(DialogBuilder.dp(context, 2), palette.accent);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(color);
        normal.setCornerRadius(DialogBuilder.dp(context, 8));
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first entry whose states are all present, so each of these
        // single-state entries wins whenever its state is set.
        for (int state : new int[]{android.R.attr.state_focused, android.R.attr.state_pressed, android.R.attr.state_selected})
            states.addState(new int[]{state}, active);
        // The empty state set matches everything, so it goes last.
        states.addState(new int[0], normal);
        return states;
    }

    /**
     * For attachBaseContext: "system" (or nothing stored) keeps the device language; the text size
     * (ui_font) scales the font and the interface zoom (ui_zoom) the density.
     */
    public static Context createLocalizedContext(Context base) {
        SharedPreferences prefs = base.getSharedPreferences("streamlab", Context.MODE_PRIVATE);
        String language = prefs.getString("ui_language", "system");
        Configuration config = new Configuration(base.getResources().getConfiguration());
        // An unsupported stored tag is ignored, leaving the device language in place.
        if (!"system".equals(language) && PlaylistParser.isSupportedLanguage(language)) config.setLocale(Locale.forLanguageTag(language));
        // Both default to index 2. An out-of-range index leaves that value untouched.
        int font = prefs.getInt("ui_font", 2);
        int zoom = prefs.getInt("ui_zoom", 2);
        // fontScale is multiplied, so it compounds with the device's own font size.
        if (font >= 0 && font < SettingsScreen.fontScales.length) config.fontScale *= SettingsScreen.fontScales[font];
        // Integer arithmetic: 320 dpi with a zoom entry of 110 gives 352.
        if (zoom >= 0 && zoom < SettingsScreen.zoomPercents.length) config.densityDpi = config.densityDpi * SettingsScreen.zoomPercents[zoom] / 100;
        // The base context is left unchanged; the returned one carries the new configuration.
        return base.createConfigurationContext(config);
    }

    /** Four fifths of the visible height, so a page step keeps one line of context. */
    public static int getPageScrollStep(ScrollView view) {
        // The 48 dp floor keeps a page step moving when the view is small or not yet laid out. At
        // a height of 1000 px the step is 800.
        return Math.max(DialogBuilder.dp(view.getContext(), 48), view.getHeight() * 4 / 5);
    }

    /** The random token the local cast relay checks; made once and kept. */
    public static void ensureCastToken(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("streamlab-cast-diagnostics", Context.MODE_PRIVATE);
        // A stored token is kept, so repeated calls never replace it.
        if (!prefs.getString("relay_token", "").isEmpty()) return;
        byte[] bytes = new byte[16];
        // 16 bytes from SecureRandom give 128 random bits; apply() stores them in the background.
        new SecureRandom().nextBytes(bytes);
        prefs.edit().putString("relay_token", StreamHelpers.toHex(bytes)).apply();
    }

    public static boolean isSameDay(Calendar first, Calendar second) {
        // Each calendar's own fields are compared, so two instants held in different time zones
        // can fall on different days.
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR) && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Tells the router's compatible entry (/cgi-bin/remote-proxy.m3u8) to stop transcoding the
     * stream it serves. Any other address holds nothing on the router, so there is nothing to
     * release. True only when the router confirms with a 2xx.
     */
    public static boolean sendCastRelease(String url) {
        // No address means nothing to release, so the caller may go on.
        if (url == null || url.isEmpty()) return true;
        URI uri;
        try {
            uri = new URI(url);
        } catch (Exception e) {
            // An address that does not parse cannot be the router's entry either.
            return true;
        }
        // A query is required because the release flag is appended with "&".
        if (!AppInitializer.isCgiEndpoint(uri, "remote-proxy.m3u8") || uri.getRawQuery() == null) return true;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url + "&release=1").openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(5000);
            // A redirect is not followed, so only the router's own 2xx counts.
            connection.setInstanceFollowRedirects(false);
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            // Any network failure reports false, meaning the release was not confirmed.
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * A licence counts only as the server last stated it: status trial or active, not yet
     * expired, the clock not set back since (PlaylistParser.isTimeSynced), and for an active
     * licence a server check within MAX_OFFLINE_MS. An empty store (no server answer yet) is
     * never valid.
     */
    public static boolean isLicenseValid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("streamlab-license", Context.MODE_PRIVATE);
        String status = prefs.getString("status", "");
        // An empty store reads as status "" and fails here.
        if (!"trial".equals(status) && !"active".equals(status)) return false;
        // The clock check runs before any stored time is trusted.
        if (!PlaylistParser.isTimeSynced(context, prefs)) return false;
        long now = System.currentTimeMillis();
        long lastVerified = prefs.getLong("last_verified", 0L);
        long expires = prefs.getLong("expires", 0L);
        // now < lastVerified means the clock is behind the last server answer, and expires <= now
        // means expired. With expires 0, as stored for a missing expires_at, this always fails.
        if (lastVerified <= 0L || now < lastVerified || expires <= now) return false;
        // Only an active licence ages out offline: one verified 31 days ago fails, since 31 days
        // exceed MAX_OFFLINE_MS. A trial rests on its expiry alone.
        return !"active".equals(status) || now - lastVerified < MAX_OFFLINE_MS;
    }

    /** Remote network: the first-run trial or a lifetime licence (首次24小时试用或终身套餐). */
    public static boolean hasFullAccess(Context context) {
        if (!isLicenseValid(context)) return false;
        SharedPreferences prefs = context.getSharedPreferences("streamlab-license", Context.MODE_PRIVATE);
        // Status is read again after isLicenseValid passed, so here it is either trial or active.
        return "trial".equals(prefs.getString("status", "")) || prefs.getLong("expires", 0L) >= PERMANENT_EXPIRY;
    }

    /**
     * Stores a 200 answer of /v1/trial, /v1/check or /v1/activate. expires_at comes in seconds
     * (DispatchRunnable's lifetime test compares it with 253402300000); it is kept as sent in
     * server_expiry and in ms in expires. A later trial answer cannot push the trial past the end
     * of the first one.
     */
    public static void saveLicenseResponse(Context context, JSONObject response) {
        SharedPreferences prefs = context.getSharedPreferences("streamlab-license", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        String status = response.optString("status", "");
        // A missing expires_at reads as 0, which stores expires 0 and leaves the licence invalid.
        long serverExpiry = response.optLong("expires_at", 0L);
        // Seconds to ms: 86,400 becomes 86,400,000.
        long expires = serverExpiry * 1000L;
        // Everything goes through one editor, so all fields land together at commit.
        SharedPreferences.Editor editor = prefs.edit()
                .putString("status", status)
                .putLong("server_expiry", serverExpiry)
                .putBoolean("verified", true)
                .putLong("last_verified", now)
                // A fresh server answer re-anchors the clock check.
                .putLong("high_water", now);
        if ("trial".equals(status)) {
            long firstEnd = prefs.getLong("original_trial_end", 0L);
            // The first trial answer fixes original_trial_end, and later ones are clamped to it.
            // Example: first end T, then a later answer of T plus one day stores T.
            if (firstEnd <= 0L) editor.putLong("original_trial_end", expires);
            else expires = Math.min(expires, firstEnd);
        }
        editor.putLong("expires", expires);
        String token = response.optString("token", "");
        // An empty token keeps the one stored before.
        if (!token.isEmpty()) editor.putString("token", token);
        // commit() writes synchronously and returns once stored, unlike apply().
        editor.commit();
    }
}
