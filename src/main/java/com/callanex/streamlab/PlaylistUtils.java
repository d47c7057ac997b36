/*
 * Static helpers for the playlist cache and the channel list. refreshDuePlaylists runs in the
 * background job that schedulePlaylistUpdates keeps registered. It downloads due sources through
 * copyStreamWithProgress, checks them with PlaylistParser.parse, and writes them with
 * savePlaylistCache under AppInitializer.lock; loadPlaylistCache reads the same hashed file back.
 * filterPlaylistIndices and sortFilteredItems turn a channel list into display indices, using
 * compareNatural to order names. The rest format sizes, compute limits and build button
 * backgrounds from the theme palette.
 */
package com.callanex.streamlab;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AtomicFile;

import androidx.core.graphics.ColorUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Playlist cache and background refresh, stream copying, and the channel list filter and sort.
 */
public abstract class PlaylistUtils {
    /**
     * One id is used to schedule, cancel and find the pending job, so at most one refresh job
     * exists.
     */
    public static final int JOB_ID = 10013;

    /**
     * Copies in to out, reporting progress after each chunk. Throws once more than maxBytes
     * arrived or when cancel reports true; returns the byte count.
     */
    public static long copyStreamWithProgress(InputStream in, OutputStream out, long maxBytes, long expectedLength, BooleanCheck cancel, ProgressListener listener) throws IOException {
        byte[] buffer = new byte[16384];
        long total = 0L;
        // Cancel is checked only after a read returns, so a blocked read is not interrupted. The
        // final check after end of stream catches a cancel during the last read.
        for (int read; (read = in.read(buffer)) != -1; ) {
            if (cancel.get()) throw new InterruptedIOException("已取消");
            total += read;
            // The limit counts bytes before they are written, so out never receives more than
            // maxBytes. With the 8,388,608-byte cap and 16 KiB chunks, the chunk that crosses the
            // cap throws.
            if (total > maxBytes) throw new IOException("文件过大");
            out.write(buffer, 0, read);
            // expectedLength is only passed through, and may be -1 when the server sent no length.
            listener.onProgress(total, expectedLength);
        }
        if (cancel.get()) throw new InterruptedIOException("已取消");
        return total;
    }

    /** percent of total, but never more than preferred. */
    public static int computePercentLimit(int total, int preferred, int percent) {
        // Long arithmetic keeps total * percent from overflowing. Example: total 3,000, percent 10
        // and preferred 200 give min(200, 300) = 200.
        return Math.min(preferred, (int) ((long) total * percent / 100L));
    }

    public static String formatSize(long bytes) {
        if (bytes < 1024L) return bytes + " B";
        // Units are powers of 1024, and Locale.ROOT keeps the dot as decimal separator. Example:
        // 1,536 bytes formats as 1.5 KB.
        if (bytes < 1024L * 1024L) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024L * 1024L) return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
        return String.format(Locale.ROOT, "%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    /** Digit runs compare by value ("频道2" before "频道10"), other text case-insensitively. */
    public static int compareNatural(String a, String b) {
        return compareNatural(a, b, null);
    }

    public static int compareNatural(String a, String b, Collator collator) {
        int i = 0, j = 0;
        // Each pass compares one maximal run from each string, where a run is all digits or all
        // non-digits.
        while (i < a.length() && j < b.length()) {
            boolean digitA = Character.isDigit(a.charAt(i)), digitB = Character.isDigit(b.charAt(j));
            int endA = run(a, i, digitA), endB = run(b, j, digitB);
            String partA = a.substring(i, endA), partB = b.substring(j, endB);
            int result;
            if (digitA && digitB) {
                // Leading zeros are stripped but one digit is kept, so '007' compares as '7'. A
                // longer number is larger, and equal lengths compare digit by digit, so no parsing
                // can overflow.
                String numberA = partA.replaceFirst("^0+(?=.)", ""), numberB = partB.replaceFirst("^0+(?=.)", "");
                result = numberA.length() != numberB.length() ? numberA.length() - numberB.length() : numberA.compareTo(numberB);
            } else {
                // A digit run paired with a letter run also lands here and is compared as text.
                result = collator != null ? collator.compare(partA, partB) : partA.compareToIgnoreCase(partB);
            }
            if (result != 0) return result;
            i = endA;
            j = endB;
        }
        // When one name runs out, the one with more left sorts later. Equal remainders fall back
        // to exact comparison, so '07' and '7' still have a fixed order.
        int rest = (a.length() - i) - (b.length() - j);
        return rest != 0 ? rest : a.compareTo(b);
    }

    /**
     * Returns the end index of the run that begins at start, whose characters are all digits or
     * all non-digits as digits says.
     */
    public static int run(String s, int start, boolean digits) {
        int end = start;
        while (end < s.length() && Character.isDigit(s.charAt(end)) == digits) end++;
        return end;
    }

    /** One cache file per source, named by a hash so any address is a safe file name. */
    public static File getPlaylistCacheFile(Context context, String sourceKey) {
        try {
            // The file is named by the first 32 hex digits (128 bits) of the SHA-256. Every Java
            // platform must provide SHA-256.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(sourceKey.getBytes(StandardCharsets.UTF_8));
            return new File(context.getFilesDir(), "playlist-cache-" + StreamHelpers.toHex(hash).substring(0, 32) + ".json");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** {"text", "base", "updated", "epoch", "ua"} as written by savePlaylistCache. */
    public static JSONObject loadPlaylistCache(Context context, String sourceKey) throws IOException, JSONException {
        // readFully throws when nothing has been saved for this source yet.
        byte[] bytes = new AtomicFile(getPlaylistCacheFile(context, sourceKey)).readFully();
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    /**
     * epoch ties the cache to the settings generation (playlist_update_epoch, bumped by a
     * restore), ua to the User-Agent it was fetched with; LoadTask uses it only when both still
     * match.
     */
    public static void savePlaylistCache(Context context, String sourceKey, String text, String base, String userAgent) throws IOException, JSONException {
        SharedPreferences prefs = context.getSharedPreferences("streamlab", Context.MODE_PRIVATE);
        JSONObject payload = new JSONObject().put("text", text).put("base", base)
                .put("updated", System.currentTimeMillis())
                .put("epoch", prefs.getLong("playlist_update_epoch", 0L)).put("ua", userAgent);
        AtomicFile file = new AtomicFile(getPlaylistCacheFile(context, sourceKey));
        // The payload goes to a temporary file. finishWrite commits it, and failWrite discards it
        // so the previous cache survives.
        FileOutputStream out = file.startWrite();
        try {
            out.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
    }

    /**
     * Downloads every playlist source whose update period (每天 / 每周; 手动 never) is due by
     * AppInitializer.isRefreshDue into its cache. A failed or empty download keeps the old cache.
     */
    public static void refreshDuePlaylists(Context context, BooleanCheck cancel) {
        PlaylistSourceStore store = new PlaylistSourceStore(context, 1);
        // Cancel is checked before each source, so a stop ends the loop between sources.
        for (Object item : store.loadRegistry().entries) {
            SourceEntry source = (SourceEntry) item;
            if (cancel.get()) return;
            String url = source.label;
            // label holds the address; other kinds and invalid addresses are skipped.
            if (!"playlist".equals(source.kind) || !PlaylistParser.isValidChannelUrl(url)) continue;
            JSONObject options = store.getSourceOptions(url);
            // Whether a refresh is due depends on the stored success and attempt times, each 0
            // when absent.
            if (!AppInitializer.isRefreshDue(store.getDays(url), System.currentTimeMillis(), options.optLong("success", 0L), options.optLong("attempt", 0L)))
                continue;
            store.recordAttempt(url, "后台更新中", false);
            String userAgent = store.getUserAgent(url);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("User-Agent", UrlUtil.firstNonEmpty("", userAgent, "StreamLab/1.0.116"));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    // Playlists are capped at 8 MiB; a larger one throws and the old cache is
                    // kept.
                    copyStreamWithProgress(in, out, 8388608L, connection.getContentLength(), cancel, new NoOpListener());
                }
                String text = out.toString(StandardCharsets.UTF_8.name());
                String base = connection.getURL().toString();
                List<ChannelInfo> channels = PlaylistParser.parse(text, base);
                // A download with no usable channel is a failure, so the cache is never
                // overwritten with an empty list.
                if (channels.isEmpty()) throw new IOException("播放列表为空");
                // The lock serialises this cache write with any other code that holds
                // AppInitializer.lock.
                synchronized (AppInitializer.lock) {
                    savePlaylistCache(context, url, text, base, userAgent);
                }
                store.recordAttempt(url, "后台更新成功", true);
            } catch (Exception e) {
                // A failure caused by a cancel is not recorded as a failed update.
                if (!cancel.get()) store.recordAttempt(url, "后台更新失败，保留上次可用列表", false);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
    }

    /** Keeps job 10013 (PlaylistUpdateService) scheduled while any playlist updates by itself. */
    public static void schedulePlaylistUpdates(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        PlaylistSourceStore store = new PlaylistSourceStore(context, 1);
        boolean active = false;
        for (Object item : store.loadRegistry().entries) {
            SourceEntry source = (SourceEntry) item;
            // Any playlist source with a nonzero day setting keeps the job; 0 is manual.
            if ("playlist".equals(source.kind) && store.getDays(source.label) != 0) active = true;
        }
        if (!active) {
            scheduler.cancel(JOB_ID);
            return;
        }
        // An already pending job is left alone, so repeated calls do not restart its period.
        for (JobInfo job : scheduler.getAllPendingJobs())
            if (job.getId() == JOB_ID) return;
        // The job runs hourly on any network and is persisted; each run downloads only the sources
        // that isRefreshDue reports as due.
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, PlaylistUpdateService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(60L * 60L * 1000L)
                .setPersisted(true)
                .build());
    }

    /**
     * Indices of the channels in group ("@all", "@favorites", "@recent" or "group:<name>") whose
     * name or group contains query (ignoring case). Favourites and recents are channel addresses;
     * recents keep their own order, most recent first.
     */
    public static ArrayList<Integer> filterPlaylistIndices(ArrayList<ChannelInfo> channels, String group, String query, HashSet<String> favorites, List<String> recent, Collator collator, Locale locale) {
        ArrayList<Integer> result = new ArrayList<>();
        // A null query matches everything. The needle is lowercased with the same locale as the
        // names it is matched against.
        String needle = query == null ? "" : query.trim().toLowerCase(locale);
        if ("@recent".equals(group)) {
            // Recents drive the outer loop, so their order survives. Only the first channel with
            // each address is taken, and addresses missing from the list are dropped.
            for (String url : recent)
                for (int i = 0; i < channels.size(); i++)
                    if (url.equals(channels.get(i).url)) {
                        if (matches(channels.get(i), needle, locale)) result.add(i);
                        break;
                    }
            return result;
        }
        for (int i = 0; i < channels.size(); i++) {
            ChannelInfo channel = channels.get(i);
            // A group that is null or has no group: prefix (such as @all) keeps every channel.
            // Otherwise the text after the 6-character prefix must equal channel.group exactly.
            boolean inGroup = "@favorites".equals(group) ? favorites.contains(channel.url)
                    : group == null || !group.startsWith("group:") || group.substring(6).equals(channel.group);
            if (inGroup && matches(channel, needle, locale)) result.add(i);
        }
        return result;
    }

    public static boolean matches(ChannelInfo channel, String needle, Locale locale) {
        // String.valueOf stops a null name from failing the lowercase call.
        return needle.isEmpty() || String.valueOf(channel.name).toLowerCase(locale).contains(needle)
                || channel.group.toLowerCase(locale).contains(needle);
    }

    /** sortMode 0 keeps the given order, 1 sorts names A→Z (numbers by value), 2 Z→A. */
    public static ArrayList<Integer> sortFilteredItems(ArrayList<ChannelInfo> channels, ArrayList<Integer> indices, int sortMode, Collator collator, Locale locale) {
        // The sort works on a copy, so the caller's list is never reordered.
        ArrayList<Integer> sorted = new ArrayList<>(indices);
        if (sortMode != 1 && sortMode != 2) return sorted;
        // A stable sort, so equal names keep their playlist order.
        Collections.sort(sorted, (x, y) -> {
            int result = compareNatural(String.valueOf(channels.get(x).name), String.valueOf(channels.get(y).name), collator);
            // Z→A negates the comparison. The collator, when given, orders the text runs.
            return sortMode == 2 ? -result : result;
        });
        return sorted;
    }

    /** Normal buttons: the surface colour, with the accent frame when focused or pressed. */
    public static Drawable createAccentButtonBackground(Context context) {
        return AppSettingsUtils.createButtonBackground(context, AppSettingsUtils.getPalette(context).surface);
    }

    /** The purchase button: an accent-dark fill that carries white text in every theme. */
    public static Drawable createSecondaryButtonBackground(Context context) {
        ThemePalette palette = AppSettingsUtils.getPalette(context);
        // The fill is the accent with 45% black mixed in.
        int fill = ColorUtils.blendARGB(palette.accent, 0xFF000000, 0.45F);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(fill);
        normal.setCornerRadius(DialogBuilder.dp(context, 8));
        GradientDrawable active = new GradientDrawable();
        active.setColor(fill);
        active.setCornerRadius(DialogBuilder.dp(context, 8));
        // Focused and pressed share one drawable that adds a 2 dp frame in the text colour.
        active.setStroke(DialogBuilder.dp(context, 2), palette.text);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, active);
        states.addState(new int[]{android.R.attr.state_pressed}, active);
        // The empty state set must come last: StateListDrawable picks the first matching entry,
        // and an empty set matches every state.
        states.addState(new int[0], normal);
        return states;
    }
}
