/*
 * Keeps the app's local record of how the previous process ended, and saves, checks and restores
 * snapshots of its settings and data files. It also holds small view, URL and playlist helpers. On
 * its first call, checkPreviousExit reads the crash file that writeCrashLog writes, adds the
 * system exit records, and fills the static texts that buildExitReport joins. restoreSnapshot
 * validates a BackupBundle, saves the current state from readSnapshot in a transaction directory,
 * and applies the new state with applySnapshot; recoverRestoreTransaction rolls back a transaction
 * that never committed. The snapshot methods share one lock so that reading, restoring and
 * recovery do not interleave.
 */
package com.callanex.streamlab;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.AtomicFile;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backup.BackupBundle;
import androidx.core.graphics.ColorUtils;

public abstract class AppInitializer {
    public static boolean initialized;
    /**
     * Guards checkPreviousExit so the crash file and the system records are read at most once per
     * process.
     */
    public static boolean exitRecordChecked;
    /**
     * Set when the local crash file or the newest system exit record shows an abnormal exit in the
     * last 24 hours that an earlier check had not already seen.
     */
    public static boolean recentExitFound;
    // Set once StreamLabApplication has installed CrashReporter as the default handler.
    public static boolean crashHandlerInstalled;
    /**
     * checkPreviousExit replaces this with the formatted crash record; buildExitReport reads it
     * together with systemExitText.
     */
    public static String javaCrashText = "\u5c1a\u65e0Java\u5f02\u5e38\u8bb0\u5f55";
    public static String systemExitText = "\u7cfb\u7edf\u672a\u63d0\u4f9b\u9000\u51fa\u8bb0\u5f55";
    /**
     * Held by restoreSnapshot, recoverRestoreTransaction and readSnapshot, so a snapshot is not
     * read while another one is half applied.
     */
    public static final Object lock = new Object();
    /**
     * The only data files a snapshot carries; applySnapshot deletes any of them that the bundle
     * lacks.
     */
    public static final String[] snapshotFileNames = {"channels.json", "playlist-source.m3u"};

    public static synchronized void checkPreviousExit(MainActivity activity) {
        if (exitRecordChecked)
            return;
        // Set before any I/O, so a failure below still prevents a second attempt.
        exitRecordChecked = true;
        long now = System.currentTimeMillis();
        SharedPreferences preferences = activity.getSharedPreferences("streamlab-exit-records", 0);
        // Time of the previous check; records at or before it were already counted.
        long lastSeen = preferences.getLong("seen", 0L);
        try {
            AtomicFile file = new AtomicFile(new File(activity.getFilesDir(), "last-java-crash.txt"));
            try (InputStream input = file.openRead();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[1024];
                int read;
                // Reads at most 12 KiB and caps each read so the buffer never passes that limit;
                // anything longer is cut off.
                while (buffer.size() < 12 * 1024
                        && (read = input.read(chunk, 0,
                        Math.min(chunk.length, 12 * 1024 - buffer.size()))) > 0)
                    buffer.write(chunk, 0, read);
                String text = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
                // The file written by writeCrashLog is the millisecond timestamp, a newline, then
                // the report; with the separator missing or at index 0, the default text stays.
                int separator = text.indexOf('\n');
                if (separator > 0) {
                    long timestamp = Long.parseLong(text.substring(0, separator));
                    String time = new SimpleDateFormat("MM-dd HH:mm:ss",
                            Locale.getDefault()).format(new Date(timestamp));
                    javaCrashText = "\u65f6\u95f4\uff1a" + time + "\n" + text.substring(separator + 1);
                    // A record counts as recent only if it is newer than the last check, not in
                    // the future and at most 24 hours old; a timestamp 23 hours old, after a check
                    // 30 hours ago, qualifies.
                    if (timestamp > lastSeen && timestamp <= now
                            && now - timestamp <= 24L * 60L * 60L * 1_000L)
                        recentExitFound = true;
                }
            }
        } catch (IOException | NumberFormatException ignored) {
            // A missing or corrupted local crash record is ignored.
        }
        // ApplicationExitInfo is available from API 30 on.
        if (Build.VERSION.SDK_INT >= 30) {
            collectExitInfo(activity, lastSeen, now);
        } else {
            systemExitText = "Android\u7248\u672c\u4e0d\u63d0\u4f9b\u7cfb\u7edf\u8fdb\u7a0b\u9000\u51fa\u539f\u56e0\uff1bJava\u5f02\u5e38\u4ecd\u53ef\u8bb0\u5f55\u3002";
        }
        // Records older than this start no longer count as recent on the next one.
        preferences.edit().putLong("seen", now).apply();
    }

    public static void collectExitInfo(MainActivity activity, long lastSeen, long now) {
        try {
            ActivityManager manager = (ActivityManager)activity.getSystemService(
                    Context.ACTIVITY_SERVICE);
            StringBuilder text = new StringBuilder();
            long newestTimestamp = 0L;
            int newestReason = 0;
            for (ApplicationExitInfo info : ExitReasonQuery.getExitReasons(
                    manager, activity.getPackageName())) {
                // Skips records from other processes of the package and keeps only the process
                // named after the package.
                if (!activity.getPackageName().equals(info.getProcessName()))
                    continue;
                text.append(new SimpleDateFormat("MM-dd HH:mm:ss",
                        Locale.getDefault()).format(new Date(info.getTimestamp())))
                        .append(" / ")
                        .append(UrlUtil.exitReasonText(info.getReason()))
                        .append(" / \u72b6\u6001=")
                        .append(info.getStatus())
                        .append("\n");
                // Tracks the newest record, because only its reason decides whether the exit was
                // abnormal.
                if (info.getTimestamp() > newestTimestamp) {
                    newestTimestamp = info.getTimestamp();
                    newestReason = info.getReason();
                }
            }
            // Reasons 4, 5 and 6 are the ApplicationExitInfo codes for a Java crash, a native
            // crash and an ANR.
            boolean abnormalExit = newestTimestamp == newestTimestamp
                    && (newestReason == 4 || newestReason == 5 || newestReason == 6);
            if (abnormalExit && newestTimestamp > lastSeen && newestTimestamp <= now
                    && now - newestTimestamp <= 24L * 60L * 60L * 1_000L)
                recentExitFound = true;
            // With no matching records the default text is kept.
            if (text.length() > 0)
                systemExitText = text.toString();
        } catch (RuntimeException | LinkageError ignored) {
            systemExitText = "\u7cfb\u7edf\u9000\u51fa\u8bb0\u5f55\u6682\u4e0d\u53ef\u7528\uff1bJava\u5f02\u5e38\u8bb0\u5f55\u72ec\u7acb\u4fdd\u7559\u3002";
        }
    }

    /**
     * synchronized so that two crashing threads don't interleave their writes; the report starts
     * with the current time and a newline, which checkPreviousExit parses back as the timestamp.
     */
    public static synchronized void writeCrashLog(Context context, Throwable error)
            throws IOException {
        String report = System.currentTimeMillis() + "\nStreamLab 1.0.116 / Java\u5f02\u5e38\n"
                + UrlUtil.describeThrowable(error);
        AtomicFile file = new AtomicFile(new File(context.getFilesDir(),
                "last-java-crash.txt"));
        FileOutputStream output = null;
        try {
            // AtomicFile replaces the old record only on finishWrite, so a failed write keeps the
            // previous record; failWrite discards the partial copy before the error is rethrown.
            output = file.startWrite();
            output.write(report.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (IOException exception) {
            if (output != null)
                file.failWrite(output);
            throw exception;
        }
    }

    /**
     * Replaces the current settings and snapshot files with a backup, saving the prior state first
     * so that a failure, or a process death partway through, can be undone.
     */
    public static void restoreSnapshot(MainActivity activity, BackupBundle input)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (lock) {
            // migratePreferences gets both the backup preferences and the current ones, and its
            // result is validated again, so only checked values are written.
            validateSnapshot(input);
            LinkedHashMap<String, Object> restoredPrefs = PreferenceSchema
                    .migratePreferences((LinkedHashMap<String, Object>) input.prefs,
                            activity.getSharedPreferences("streamlab", 0).getAll());
            BackupBundle snapshot = new BackupBundle(restoredPrefs,
                    (LinkedHashMap<String, byte[]>) input.files);
            validateSnapshot(snapshot);
            // Read without validation, because the current state only serves as the rollback
            // target.
            BackupBundle currentSnapshot = readSnapshot(activity, false);
            File transaction = new File(activity.getFilesDir(), "restore-transaction");
            // A leftover directory means an earlier restore was never resolved, and
            // recoverRestoreTransaction must clear it first.
            if (transaction.exists())
                throw new IOException("\u5b58\u5728\u672a\u6062\u590d\u7684\u4e8b\u52a1\uff0c\u8bf7\u91cd\u542f\u8f6f\u4ef6");
            if (!transaction.mkdir())
                throw new IOException("\u65e0\u6cd5\u521b\u5efa\u8fd8\u539f\u4e8b\u52a1");
            try {
                // The before copy is written and synced before anything changes, so recovery can
                // roll back after a crash inside applySnapshot.
                writeFileAtomically(new File(transaction, "before.bin"),
                        BackupFormat.writeBackup(currentSnapshot, null));
                applySnapshot(activity, snapshot);
                // The committed marker tells recovery that the new state is complete; if the
                // process dies before the directory is removed, recovery only deletes the
                // directory.
                writeFileAtomically(new File(transaction, "committed"),
                        new byte[]{1});
                deleteRecursively(transaction);
            } catch (Exception failure) {
                // Rolls back in this process; a rollback error is attached to the original failure
                // instead of replacing it.
                try {
                    applySnapshot(activity, currentSnapshot);
                    deleteRecursively(transaction);
                } catch (Exception rollbackFailure) {
                    failure.addSuppressed(rollbackFailure);
                }
                throw failure;
            }
        }
    }

    /**
     * Resolves a restore-transaction directory left by restoreSnapshot. Without the committed
     * marker it reapplies the saved before state, then it removes the directory in every case. It
     * does nothing when no directory exists.
     */
    public static void recoverRestoreTransaction(Context context)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        synchronized (lock) {
            File transaction = new File(context.getFilesDir(), "restore-transaction");
            if (transaction.isDirectory()) {
                // An uncommitted transaction is rolled back to the saved state.
                if (!new File(transaction, "committed").isFile()) {
                    File before = new File(transaction, "before.bin");
                    if (before.isFile()) {
                        BackupBundle previous;
                        try (InputStream input = new FileInputStream(before)) {
                            previous = BackupFormat.readBackup(
                                    BackupFormat.readAllBytes(input), null);
                        }
                        // The saved state is checked against the preference schema before it is
                        // written back.
                        PreferenceSchema.validatePreferences(
                                (LinkedHashMap<String, Object>) previous.prefs);
                        applySnapshot(context, previous);
                    }
                }
                // A missing before.bin means nothing was applied yet, because restoreSnapshot
                // writes it before changing any file or setting.
                deleteRecursively(transaction);
            }
        }
    }

    /**
     * Writes each snapshot file atomically, or deletes it when the bundle lacks it, then clears
     * every schema key and puts back the bundle's values by type; values of any other type are
     * dropped. Both shown callers hold lock.
     */
    public static void applySnapshot(Context context, BackupBundle input)
            throws IOException {
        LinkedHashMap<String, byte[]> files = (LinkedHashMap<String, byte[]>) input.files;
        LinkedHashMap<String, Object> prefs = (LinkedHashMap<String, Object>) input.prefs;
        for (String name : snapshotFileNames) {
            File file = new File(context.getFilesDir(), name);
            byte[] content = files.get(name);
            if (content == null) {
                if (file.exists() && !file.delete())
                    throw new IOException("\u65e7\u6587\u4ef6\u6e05\u7406\u5931\u8d25");
            } else {
                writeFileAtomically(file, content);
            }
        }
        SharedPreferences preferences = context.getSharedPreferences("streamlab", 0);
        SharedPreferences.Editor editor = preferences.edit();
        // Clearing every schema key first means a key the bundle lacks does not carry over from
        // the current settings.
        for (String key : PreferenceSchema.allKeys())
            editor.remove(key);
        for (Map.Entry<String, Object> item : prefs.entrySet()) {
            Object value = item.getValue();
            String key = item.getKey();
            if (value instanceof String)
                editor.putString(key, (String)value);
            else if (value instanceof Boolean)
                editor.putBoolean(key, (Boolean)value);
            else if (value instanceof Integer)
                editor.putInt(key, (Integer)value);
            else if (value instanceof Long)
                editor.putLong(key, (Long)value);
            else if (value instanceof Float)
                editor.putFloat(key, (Float)value);
            else if (value instanceof Set) {
                HashSet<String> strings = new HashSet<>((Set<String>)value);
                editor.putStringSet(key, strings);
            }
        }
        // Increments the stored epoch (an unset value becomes 1) and removes the cached EPG
        // address and time, so values from before the restore are not reused.
        editor.putLong("playlist_update_epoch",
                preferences.getLong("playlist_update_epoch", 0L) + 1L);
        editor.remove("epg_cache_url").remove("epg_updated");
        // commit is synchronous and returns false on failure; turning that into an exception lets
        // restoreSnapshot roll back.
        if (!editor.commit())
            throw new IOException("\u8bbe\u7f6e\u63d0\u4ea4\u5931\u8d25");
    }

    /**
     * Builds a bundle from the known preferences and whichever snapshot files exist as regular
     * files; validate decides whether the result must also pass validateSnapshot.
     */
    public static BackupBundle readSnapshot(Context context, boolean validate)
            throws IOException, JSONException {
        synchronized (lock) {
            SharedPreferences preferences = context.getSharedPreferences("streamlab", 0);
            LinkedHashMap<String, Object> prefs = PreferenceSchema
                    .pickKnownPreferences(preferences.getAll());
            LinkedHashMap<String, byte[]> files = new LinkedHashMap<>();
            for (String name : snapshotFileNames) {
                File file = new File(context.getFilesDir(), name);
                if (file.isFile()) {
                    try (InputStream input = new FileInputStream(file)) {
                        files.put(name, BackupFormat.readAllBytes(input));
                    }
                }
            }
            BackupBundle snapshot = new BackupBundle(prefs, files);
            if (validate)
                validateSnapshot(snapshot);
            return snapshot;
        }
    }

    /**
     * Throws at the first rule a bundle breaks, so an invalid backup never reaches applySnapshot.
     */
    public static void validateSnapshot(BackupBundle snapshot)
            throws IOException, JSONException {
        LinkedHashMap<String, Object> prefs = (LinkedHashMap<String, Object>) snapshot.prefs;
        LinkedHashMap<String, byte[]> files = (LinkedHashMap<String, byte[]>) snapshot.files;
        PreferenceSchema.validatePreferences(prefs);
        // Each of these keys holds the text of a JSON array; more than 20000 entries rejects the
        // bundle.
        for (String key : new String[]{"sources_registry_v1", "playlist_sources",
                "playlist_files", "epg_sources", "recent"}) {
            if (prefs.containsKey(key) && new JSONArray((String)prefs.get(key))
                    .length() > 20000)
                throw new IOException("\u6765\u6e90\u6570\u91cf\u8fc7\u591a");
        }
        if (prefs.containsKey("playlist_options_v1")) {
            JSONObject options = new JSONObject((String)prefs
                    .get("playlist_options_v1"));
            if (options.length() > 20000)
                throw new IOException("\u64ad\u653e\u5217\u8868\u8bbe\u7f6e\u8fc7\u591a");
            Iterator<String> identifiers = options.keys();
            while (identifiers.hasNext()) {
                JSONObject value = options.getJSONObject(identifiers.next());
                String userAgent = value.optString("ua", "");
                int refreshDays = value.optInt("days", 0);
                // Only 0, 1 or 7 days pass. For days 3, allowedDays becomes 0, which differs, so
                // the bundle is rejected; a missing value counts as 0.
                int allowedDays = refreshDays == 1 || refreshDays == 7 ? refreshDays : 0;
                // Also requires a printable ASCII user agent and, when use_epg is present, a JSON
                // boolean.
                if (!UrlUtil.isPrintableAscii(userAgent)
                        || refreshDays != allowedDays
                        || value.has("use_epg")
                        && !(value.opt("use_epg") instanceof Boolean))
                    throw new IOException("\u65e0\u6548\u64ad\u653e\u5217\u8868\u8bf7\u6c42\u8bbe\u7f6e");
            }
        }
        if (prefs.containsKey("epg_options_v1")) {
            JSONObject options = new JSONObject((String)prefs
                    .get("epg_options_v1"));
            if (options.length() > 20000)
                throw new IOException("EPG \u8bbe\u7f6e\u8fc7\u591a");
            Iterator<String> identifiers = options.keys();
            while (identifiers.hasNext()) {
                JSONObject value = options.getJSONObject(identifiers.next());
                // A missing period counts as -1, and normalizePeriod leaves only -1, 0, 1 and 7
                // unchanged; offset must lie in -12..12, so an offset of 13 is rejected.
                int interval = value.optInt("period", -1);
                int offset = value.optInt("offset", 0);
                if (interval != normalizePeriod(interval)
                        || offset != Math.max(-12, Math.min(12, offset))
                        || value.has("enabled")
                        && !(value.opt("enabled") instanceof Boolean))
                    throw new IOException("\u65e0\u6548 EPG \u66f4\u65b0\u8bbe\u7f6e");
            }
        }
        if (files.containsKey("channels.json")) {
            byte[] playlist = files.get("channels.json");
            // The channel file must parse as a JSON array of at most 2000 objects, each with a url
            // and a name; getString throws JSONException when either is missing.
            JSONArray channels = new JSONArray(new String(playlist,
                    StandardCharsets.UTF_8));
            if (channels.length() > 2000)
                throw new IOException("\u9891\u9053\u6570\u91cf\u8d85\u8fc7\u652f\u6301\u4e0a\u9650");
            for (int index = 0; index < channels.length(); index++) {
                JSONObject channel = channels.getJSONObject(index);
                String url = channel.getString("url");
                String name = channel.getString("name");
                if (!PlaylistParser.isValidChannelUrl(url)
                        || name.length() > 4096)
                    throw new IOException("\u5907\u4efd\u542b\u65e0\u6548\u9891\u9053");
            }
        }
        // Entry names are checked last, so a file name outside BackupFormat's allowed set fails
        // even when its content passed.
        for (String entryName : files.keySet()) {
            if (!BackupFormat.isAllowedEntry(entryName))
                throw new IOException("\u65e0\u6548\u5907\u4efd\u6587\u4ef6");
        }
    }

    /**
     * Writes a sibling ".restore-tmp" file, syncs it to disk and renames it over the destination,
     * so readers see either the old content or the new one, never part of it.
     */
    public static void writeFileAtomically(File destination, byte[] content)
            throws IOException {
        File temporary = new File(destination.getParentFile(),
                destination.getName() + ".restore-tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(content);
            output.getFD().sync();
        }
        // renameTo returns false instead of throwing, so the failure is reported here.
        if (!temporary.renameTo(destination))
            throw new IOException("\u6587\u4ef6\u63d0\u4ea4\u5931\u8d25");
    }

    /**
     * Deletes the directory's direct entries and then the directory itself; the delete results are
     * not checked, and a plain file is simply deleted.
     */
    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                child.delete();
            }
        }
        file.delete();
    }

    /**
     * Returns days unchanged for -1, 0, 1 or 7 and returns -1 for anything else, so 3 becomes -1;
     * validateSnapshot relies on this to reject other values.
     */
    public static int normalizePeriod(int days) {
        if (days != 0 && days != 1 && days != 7 && days != -1) {
            return -1;
        }
        return days;
    }

    /**
     * Replaces the theme's progress drawable with a flat rounded track and a fill that is clipped
     * from the left.
     */
    public static void styleProgressBar(Context context, ProgressBar progressBar,
                                 int fillColor, int trackColor) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(trackColor);
        background.setCornerRadius(DialogBuilder.dp(context, 2));
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(fillColor);
        fill.setCornerRadius(DialogBuilder.dp(context, 2));
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{background,
                new ClipDrawable(fill, Gravity.LEFT, ClipDrawable.HORIZONTAL)});
        // ProgressBar looks up these two layer ids to find the track and the layer it clips by
        // progress level.
        drawable.setId(0, android.R.id.background);
        drawable.setId(1, android.R.id.progress);
        // The tint lists are cleared so they don't recolor the given fill and track colors.
        progressBar.setProgressTintList(null);
        progressBar.setProgressBackgroundTintList(null);
        progressBar.setProgressDrawable(drawable);
        progressBar.setBackground(null);
        progressBar.setPadding(0, 0, 0, 0);
        progressBar.setMinimumHeight(0);
        progressBar.setIndeterminate(false);
    }

    public static void addInfoRow(MainActivity activity, LinearLayout parent, String label,
                            String value, ThemePalette palette) {
        // Label and value share one selectable view on two lines, so the user can copy the value.
        TextView row = new TextView(activity);
        row.setTag("app_label");
        row.setText(label + "\n" + value);
        row.setTextSize(DeviceHelper.getSdkTextSize(row.getContext(), 14));
        row.setTextColor(palette.textColor);
        row.setTextIsSelectable(true);
        row.setPadding(0, DialogBuilder.dp(activity, 10), 0, DialogBuilder.dp(activity, 10));
        parent.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public static void copyChannelInfo(MainActivity activity, String text, boolean sensitive,
                                       ItemAvailabilityCheck request) {
        // The parental lock is checked against the request's own activity and channel; when it is
        // locked, nothing is copied and a message is shown instead.
        MainActivity owner = request.activity;
        ChannelInfo channel = request.item;
        if (owner.parentalControl.isAppOrChannelLocked(channel)) {
            owner.showMessage("\u5bb6\u957f\u4fdd\u62a4\u5df2\u9501\u5b9a\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u9891\u9053\u4fe1\u606f");
            return;
        }
        ClipData data = ClipData.newPlainText("\u9891\u9053\u4fe1\u606f", text);
        // The platform IS_SENSITIVE extra asks the system to hide the clip's content in clipboard
        // previews.
        if (sensitive) {
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
            data.getDescription().setExtras(extras);
        }
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(data);
        Toast.makeText(activity, "\u5df2\u590d\u5236", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns a drawable that shows the same stroked frame with a transparent fill while focused,
     * selected or pressed.
     */
    public static StateListDrawable createFocusFrame(MainActivity activity, int strokeColor) {
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(0);
        frame.setCornerRadius(DialogBuilder.dp(activity, 6));
        frame.setStroke(DialogBuilder.dp(activity, 2), strokeColor);
        StateListDrawable states = new StateListDrawable();
        int[] activeStates = {android.R.attr.state_focused, android.R.attr.state_selected,
                android.R.attr.state_pressed};
        for (int state : activeStates) {
            states.addState(new int[]{state}, frame);
        }
        // StateListDrawable uses the first entry that matches, and an empty state set matches
        // everything, so this transparent fallback must stay last.
        states.addState(new int[0], new ColorDrawable(0));
        return states;
    }

    /**
     * A period of 0, or a now that is not positive, disables refresh. A clock set earlier than
     * either stored time also allows a refresh. For period 1 with the last update 10 hours ago, 10
     * hours is under 24, so the result is false.
     */
    public static boolean isRefreshDue(int period, long now, long lastUpdate, long lastAttempt) {
        // At most one attempt per hour; successful updates follow the period (default six hours).
        return normalizePeriod(period) != 0 && now > 0L
                && (lastAttempt <= 0L || now < lastAttempt || now - lastAttempt >= 3600000L)
                && (lastUpdate <= 0L || now < lastUpdate || now - lastUpdate
                >= (period == 1 ? 86400000L : period == 7 ? 604800000L : 21600000L));
    }

    /**
     * Searches only when saved positions are not ignored, source equals the current source and url
     * is not empty; an empty url skips even the name match. Two channels named X in group G with
     * no URL match give -1.
     */
    public static int findChannelIndex(ArrayList<ChannelInfo> channels, String source,
                                       String currentSource, String url, String name,
                                       String group, boolean ignoreSaved) {
        // Matches by URL first, then by a name and group pair that must be unique.
        if (!ignoreSaved && source.equals(currentSource) && !url.isEmpty()) {
            for (int index = 0; index < channels.size(); index++) {
                if (url.equals(channels.get(index).url)) {
                    return index;
                }
            }
            if (!name.isEmpty()) {
                int match = -1;
                for (int index = 0; index < channels.size(); index++) {
                    ChannelInfo channel = channels.get(index);
                    if (name.equals(channel.name) && group.equals(channel.group)) {
                        // A second name and group match makes the result ambiguous.
                        if (match >= 0) {
                            return -1;
                        }
                        match = index;
                    }
                }
                return match;
            }
        }
        return -1;
    }

    /**
     * -1 is opaque white in ARGB. The start color moves the base 22% toward the accent when
     * highlighted, otherwise 4% toward white, and the end is the base moved 38% toward endColor.
     * The border is the accent when focused, otherwise the base lightened by 10%.
     */
    public static GradientDrawable createCardBackground(Context context, int endColor,
                                                        int baseColor, int accentColor,
                                                        boolean highlighted, boolean focused) {
        int[] colors = {
                ColorUtils.blendARGB(baseColor, highlighted ? accentColor : -1, highlighted ? 0.22F : 0.04F),
                ColorUtils.blendARGB(baseColor, endColor, 0.38F)};
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        drawable.setCornerRadius(DialogBuilder.dp(context, 6));
        drawable.setStroke(DialogBuilder.dp(context, 1),
                !focused ? ColorUtils.blendARGB(baseColor, -1, 0.1F) : accentColor);
        return drawable;
    }

    /**
     * True only for an http or https URI with a host, no user info and no fragment, whose path is
     * exactly /cgi-bin/ followed by scriptName; a query string is allowed.
     */
    public static boolean isCgiEndpoint(URI uri, String scriptName) {
        return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                && uri.getHost() != null && uri.getUserInfo() == null && uri.getFragment() == null
                && "/cgi-bin/".concat(scriptName).equals(uri.getPath());
    }

    /**
     * Joins the device maker, model and Android release with the two texts that checkPreviousExit
     * fills; before that call it holds their default texts.
     */
    public static String buildExitReport() {
        return new StringBuilder("StreamLab 1.0.116 / \u4e0a\u6b21\u9000\u51fa\u8bb0\u5f55\n")
                .append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append(" / Android ")
                .append(Build.VERSION.RELEASE).append("\n\n\u7cfb\u7edf\u8fdb\u7a0b\u9000\u51fa\n").append(systemExitText)
                .append("\nJava\u5f02\u5e38\u8bb0\u5f55\n").append(javaCrashText)
                .append("\n\n\u8bb0\u5f55\u4ec5\u4fdd\u5b58\u5728\u672c\u673a\uff0c\u4e0d\u542b\u5f02\u5e38\u6d88\u606f\u3001\u76f4\u64ad\u5730\u5740\u6216\u9274\u6743\u53c2\u6570\u3002\u539f\u751f\u5d29\u6e83\u672a\u8bb0\u5f55\u539f\u59cb\u5806\u6808\uff0c\u7cfb\u7edf\u8bb0\u5f55\u4e0d\u4e00\u5b9a\u80fd\u786e\u5b9a\u6839\u56e0\u3002").toString();
    }

    public static boolean isSameOrigin(URI first, URI second) {
        if (first.getScheme().equalsIgnoreCase(second.getScheme())
                && first.getHost().equalsIgnoreCase(second.getHost())) {
            int firstPort = first.getPort() >= 0 ? first.getPort()
                    : "https".equalsIgnoreCase(first.getScheme()) ? 443 : 80;
            int secondPort = 80;
            if (second.getPort() >= 0) {
                secondPort = second.getPort();
            } else if ("https".equalsIgnoreCase(second.getScheme())) {
                secondPort = 443;
            }
            if (firstPort == secondPort) {
                return true;
            }
        }
        return false;
    }

    /**
     * variantUrl is returned only when both texts start with #EXTM3U after BOMs are removed, both
     * loaded, bypass is off and every check below passes; any other outcome, a malformed URI
     * included, gives requestUrl.
     */
    public static String selectPlaybackUrl(String requestUrl, String finalUrl, String masterText,
                                           boolean masterLoaded, String variantUrl,
                                           String variantText, boolean variantLoaded,
                                           boolean bypass) {
        // Plays the single variant directly when the master playlist only wraps it.
        if (masterText.replace("\ufeff", "").trim().startsWith("#EXTM3U")
                && variantText.replace("\ufeff", "").trim().startsWith("#EXTM3U")
                && !bypass && masterLoaded && variantLoaded) {
            try {
                URI request = new URI(requestUrl);
                URI resolved = new URI(finalUrl);
                URI variant = new URI(variantUrl);
                // The three URIs must follow one of three fixed script pairings (channel, sub, or
                // remote-proxy for all three) and share one origin.
                if ((isCgiEndpoint(request, "channel.m3u8") && isCgiEndpoint(resolved, "channel.m3u8")
                        && isCgiEndpoint(variant, "channel-proxy.m3u8")
                        || isCgiEndpoint(request, "sub.m3u8") && isCgiEndpoint(resolved, "sub.m3u8")
                        && isCgiEndpoint(variant, "sub-proxy.m3u8")
                        || isCgiEndpoint(request, "remote-proxy.m3u8")
                        && isCgiEndpoint(resolved, "remote-proxy.m3u8")
                        && isCgiEndpoint(variant, "remote-proxy.m3u8"))
                        && isSameOrigin(request, resolved) && isSameOrigin(resolved, variant)) {
                    String firstVariant = "";
                    boolean streamInfSeen = false;
                    // The first non-empty line that is not a tag and follows an #EXT-X-STREAM-INF
                    // is taken as the variant; an unsupported tag or a CODECS attribute on any
                    // line keeps the master.
                    for (String rawLine : masterText.split("\\r?\\n")) {
                        String line = rawLine.replace("\ufeff", "").trim();
                        if (hasUnsupportedTag(line) || line.toUpperCase(Locale.ROOT).contains("CODECS=")) {
                            return requestUrl;
                        }
                        if (line.startsWith("#EXT-X-STREAM-INF:")) {
                            streamInfSeen = true;
                        } else if (streamInfSeen && firstVariant.isEmpty() && !line.isEmpty()
                                && !line.startsWith("#")) {
                            firstVariant = line;
                        }
                    }
                    if (streamInfSeen && !firstVariant.isEmpty()
                            && resolved.resolve(firstVariant).toString().equals(variantUrl)) {
                        boolean hasSegments = false;
                        for (String rawLine : variantText.split("\\r?\\n")) {
                            String line = rawLine.trim();
                            // The variant must be a plain media playlist, with no nested variants,
                            // no init segment map and no unsupported tags, and it needs at least
                            // one #EXTINF segment.
                            if (hasUnsupportedTag(line) || line.startsWith("#EXT-X-STREAM-INF:")
                                    || line.startsWith("#EXT-X-MAP:")) {
                                return requestUrl;
                            }
                            if (line.startsWith("#EXTINF:")) {
                                hasSegments = true;
                            }
                        }
                        if (hasSegments) {
                            return variantUrl;
                        }
                    }
                }
            } catch (Exception ignored) {
                // Malformed addresses fall back to the requested URL.
            }
        }
        return requestUrl;
    }

    /**
     * Returns true for lines that make selectPlaybackUrl keep the master URL: a "{$" variable
     * reference, DEFINE, MEDIA or SESSION tags, and KEY tags unless their method is NONE.
     * "#EXT-X-KEY:METHOD=NONE" gives false; "#EXT-X-KEY:METHOD=AES-128,URI=k" gives true.
     */
    public static boolean hasUnsupportedTag(String line) {
        if (!line.contains("{$") && !line.startsWith("#EXT-X-DEFINE:") && !line.startsWith("#EXT-X-MEDIA:")
                && !line.startsWith("#EXT-X-SESSION-")) {
            return line.startsWith("#EXT-X-KEY:") && !line.matches(".*(?:[:,])\\s*METHOD=NONE(?:,.*)?$");
        }
        return true;
    }

}
