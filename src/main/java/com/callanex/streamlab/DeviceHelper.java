/*
 * Static helpers shared across screens: text and icon sizes that depend on a TV-style layout
 * check, and media type detection. It also formats hexadecimal, picks a decoder fallback,
 * schedules the periodic EPG job, styles progress bars and looks up window size.
 */
package com.callanex.streamlab;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;

public abstract class DeviceHelper {
    /**
     * Four decoding mode labels. decideDecoder treats preferences 1 and 3 as software-first and
     * all others as hardware-first.
     */
    public static final String[] DECODE_MODE_NAMES = {
        "硬件优先",
        "软件优先",
        "仅用硬解",
        "仅用软解"
    };

    /**
     * Returns an empty string for a null or empty value; otherwise a leading space and the
     * attribute. Newlines become spaces and double quotes become single quotes, so the value a"b
     * is written as title="a'b".
     */
    public static String htmlAttr(String name, String value) {
        if (value == null || value.isEmpty()) return "";
        return " " + name + "=\"" + stripNewlines(value).replace('"', '\'') + "\"";
    }

    public static float getTitleTextSize(Context context) {
        return isTvLayout(context) ? 18f : 16f;
    }

    public static float getSubtitleTextSize(Context context) {
        return isTvLayout(context) ? 14f : 12f;
    }

    /**
     * Collects the url of each channel at the given indices, skipping indices out of range and
     * keeping first-seen order without duplicates; indices [2, 0, 2] give two URLs.
     */
    public static ArrayList<String> selectNames(ArrayList<ChannelInfo> source, ArrayList<Integer> indices) {
        LinkedHashSet<String> urls = new LinkedHashSet<>();
        for (int index : indices) if (index >= 0 && index < source.size()) urls.add(source.get(index).url);
        return new ArrayList<>(urls);
    }

    /**
     * Checks content first, then the declared type, then the URL extension, and falls back to
     * MPEG-TS. The playlist checks read the whole body as UTF-8 with byte-order marks removed. The
     * binary checks look for an ftyp box at offset 4, FLV and ID3 headers, and the 0x47 sync byte
     * at three consecutive 188-byte packet starts.
     */
    public static String detectMimeType(String requestUrl, String declaredType, byte[] data) {
        String body = new String(data, StandardCharsets.UTF_8).replace("\ufeff", "").trim();
        if (body.startsWith("#EXTM3U")) return "application/x-mpegURL";
        if (body.contains("<MPD") || body.contains(":MPD")) return "application/dash+xml";
        if (data.length >= 8 && data[4] == 'f' && data[5] == 't' && data[6] == 'y' && data[7] == 'p') {
            return "video/mp4";
        }
        if (data.length >= 3 && data[0] == 'F' && data[1] == 'L' && data[2] == 'V') return "video/x-flv";
        if (data.length >= 3 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') return "audio/mpeg";
        if (data.length > 376
                && (data[0] & 0xff) == 0x47
                && (data[188] & 0xff) == 0x47
                && (data[376] & 0xff) == 0x47) {
            return "video/mp2t";
        }
        // Parameters are cut off and case is folded, so "Application/X-MpegURL; charset=utf-8"
        // becomes application/x-mpegurl and maps to the HLS type.
        String declared = declaredType == null
                ? ""
                : declaredType.toLowerCase(Locale.ROOT).split(";", 2)[0].trim();
        if (declared.equals("application/vnd.apple.mpegurl")
                || declared.equals("application/x-mpegurl")
                || declared.equals("audio/mpegurl")) {
            return "application/x-mpegURL";
        }
        if (declared.equals("application/dash+xml")
                || declared.equals("video/mp4")
                || declared.equals("audio/mp4")
                || declared.equals("video/mp2t")
                || declared.equals("audio/mpeg")
                || declared.equals("video/webm")
                || declared.equals("video/x-flv")
                || declared.equals("video/x-matroska")) {
            return declared;
        }
        // Query and fragment are removed before the extension test, so a.MP4?x=1 is checked as
        // a.mp4.
        String path = requestUrl.toLowerCase(Locale.ROOT).split("[?#]", 2)[0];
        if (path.endsWith(".m3u8")) return "application/x-mpegURL";
        if (path.endsWith(".mpd")) return "application/dash+xml";
        if (path.endsWith(".mp4")) return "video/mp4";
        if (path.endsWith(".mkv")) return "video/x-matroska";
        if (path.endsWith(".mp3")) return "audio/mpeg";
        if (path.endsWith(".webm")) return "video/webm";
        if (path.endsWith(".flv")) return "video/x-flv";
        return "video/mp2t";
    }

    // 从offset起取32字节，转换为64个小写十六进制字符。
    public static String toHex(byte[] data, int offset) {
        // Needs offset + 32 <= data.length, or the loop throws ArrayIndexOutOfBoundsException; a
        // byte 0xA5 becomes "a5".
        final char[] HEX = "0123456789abcdef".toCharArray();
        char[] chars = new char[64];
        for (int index = 0; index < 32; index++) {
            int value = data[offset + index] & 0xff;
            chars[index * 2] = HEX[value >>> 4];
            chars[index * 2 + 1] = HEX[value & 0x0f];
        }
        return new String(chars);
    }

    public static String stripNewlines(String text) {
        return text == null ? "" : text.replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * Returns 0 when the preferred decoder works, 1 when only the other one does and 2 when
     * neither does. Example: preference 1 with hardware ok and software not ok tries software
     * first, then finds hardware ok and returns 1.
     */
    public static int decideDecoder(int preference, boolean hardwareOk, boolean softwareOk) {
        boolean softwareFirst = preference == 1 || preference == 3;
        boolean firstHardware = !softwareFirst;
        boolean firstOk = firstHardware ? hardwareOk : softwareOk;
        if (firstOk) return 0;
        boolean fallbackOk = firstHardware ? softwareOk : hardwareOk;
        return fallbackOk ? 1 : 2;
    }

    public static int getIconSize(Context context) {
        // TV layouts use 56 dp; otherwise 64 dp when the smallest screen width is at least 600 dp,
        // and 54 dp below that.
        if (isTvLayout(context)) return DialogBuilder.dpToPx(context, 56);
        return DialogBuilder.dpToPx(context, context.getResources().getConfiguration().smallestScreenWidthDp >= 600
                ? 64
                : 54);
    }

    public static void scheduleEpgJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        SharedPreferences preferences = context.getSharedPreferences("streamlab", Context.MODE_PRIVATE);
        String activeUrl = preferences.getString("epg_url", "");
        PlaylistSourceStore sources = new PlaylistSourceStore(context, 0);
        // The job is wanted only with a stored EPG URL, EPG not disabled, that source enabled and
        // its period non-zero; otherwise any job with this id is cancelled.
        boolean active = !activeUrl.isEmpty()
                && !preferences.getBoolean("epg_disabled", false)
                && sources.isEnabled(activeUrl)
                && sources.getPeriod(activeUrl) != 0;
        if (!active) {
            scheduler.cancel(10012);
            return;
        }
        // A job already pending is left alone, so repeated calls do not reschedule it. A new job
        // runs hourly on any network and is persisted across reboots.
        for (JobInfo job : scheduler.getAllPendingJobs())
            if (job.getId() == 10012) return;
        scheduler.schedule(new JobInfo.Builder(
                        10012, new ComponentName(context, EpgUpdateService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(60L * 60L * 1000L)
                .setPersisted(true)
                .build());
    }

    public static void styleProgressBar(ProgressBar bar, int fill) {
        // Layer ids background and progress let ProgressBar find its layers, and the ClipDrawable
        // shows the fill from the left according to the progress level. Tint lists are cleared so
        // the fill color is not recolored.
        Drawable background = new ColorDrawable(Color.TRANSPARENT);
        ClipDrawable progress = new ClipDrawable(
                new ColorDrawable(fill),
                Gravity.LEFT,
                ClipDrawable.HORIZONTAL);
        LayerDrawable drawable = new LayerDrawable(new Drawable[] {background, progress});
        drawable.setId(0, android.R.id.background);
        drawable.setId(1, android.R.id.progress);
        bar.setProgressTintList(null);
        bar.setProgressBackgroundTintList(null);
        bar.setProgressDrawable(drawable);
        bar.setBackground(null);
        bar.setPadding(0, 0, 0, 0);
        bar.setMinimumHeight(0);
        bar.setIndeterminate(false);
        bar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public static boolean isTvLayout(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // Counts as TV in television UI mode, or in landscape with no touchscreen and D-pad
        // navigation.
        return (config.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
                || (config.orientation == Configuration.ORIENTATION_LANDSCAPE
                && config.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH
                && config.navigation == Configuration.NAVIGATION_DPAD);
    }

    public static float getSdkTextSize(Context context, int smallRem) {
        boolean tv = isTvLayout(context);
        // Size ranges: up to 13 uses the subtitle size and 14–15 the title size. 16 and anything
        // above 17 give 20 (24 on TV), and exactly 17 gives 14 (18 on TV).
        if (smallRem <= 13) return getSubtitleTextSize(context);
        if (smallRem <= 15) return getTitleTextSize(context);
        if (smallRem <= 16) return tv ? 24f : 20f;
        if (smallRem <= 17) return tv ? 18f : 14f;
        return tv ? 24f : 20f;
    }

    public static Rect getWindowBounds(Activity activity) {
        // API 30 and later report the current window bounds; older versions use the default
        // display's metrics with the origin at 0, 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return activity.getWindowManager().getCurrentWindowMetrics().getBounds();
        }
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
    }
}
