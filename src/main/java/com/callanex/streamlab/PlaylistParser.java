/*
 * Static helpers for reading M3U playlists and probing streams. parse and collectEpgUrls split the
 * text into trimmed lines and share attribute, titleComma and resolve to pull out values and
 * absolute addresses. resolveStream runs a probe through fetchHead, firstVariant and
 * playsDirectly, and records the outcome in the source, mimeType, log and complete fields of a
 * StreamOptions. isTimeSynced reads, and may raise, a high-water timestamp in the given
 * preferences; that is the only state any method here touches.
 */
package com.callanex.streamlab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * M3U playlists, the stream probe used before casting, and the licence clock check.
 */
public abstract class PlaylistParser {
    /**
     * Reads an M3U/M3U8 channel list. #EXTINF gives the name and the tvg-id, tvg-name, tvg-logo
     * and group-title attributes; #EXTVLCOPT http-user-agent / http-referrer apply to the next
     * address only. Relative addresses resolve against base; entries whose address is not
     * http(s) are skipped. An empty list means nothing usable was found.
     */
    public static ArrayList<ChannelInfo> parse(String text, String base) {
        ArrayList<ChannelInfo> channels = new ArrayList<>();
        // Pending #EXTINF and #EXTVLCOPT values. They carry forward until the next address line
        // uses them and clears them.
        String name = "", id = "", tvgName = "", logo = "", group = "", userAgent = "", referer = "";
        // The BOM is removed wherever it appears, and lines split on CRLF, CR or LF, so files from
        // any platform parse the same way.
        for (String raw : text.replace("\ufeff", "").split("\r\n|\r|\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXTINF:")) {
                // For '#EXTINF:-1 tvg-id="a" group-title="News, HD",Channel One' the comma after
                // the closing quote is chosen, which gives the name 'Channel One' and the group
                // 'News, HD'.
                int comma = titleComma(line);
                // Without a title comma the whole line is searched for attributes and the name
                // stays empty.
                String attributes = comma < 0 ? line : line.substring(0, comma);
                name = comma < 0 ? "" : line.substring(comma + 1).trim();
                id = attribute(attributes, "tvg-id");
                tvgName = attribute(attributes, "tvg-name");
                logo = attribute(attributes, "tvg-logo");
                group = attribute(attributes, "group-title");
            } else if (line.startsWith("#EXTVLCOPT:")) {
                // 11 is the length of '#EXTVLCOPT:'. Only the copy used for matching is
                // lowercased, so the value keeps its case.
                String option = line.substring(11).trim();
                String key = option.toLowerCase(Locale.ROOT);
                // 16 and 14 are the lengths of 'http-user-agent=' and 'http-referrer='.
                if (key.startsWith("http-user-agent=")) userAgent = option.substring(16).trim();
                else if (key.startsWith("http-referrer=")) referer = option.substring(14).trim();
            } else if (!line.startsWith("#")) {
                String url = resolve(base, line);
                if (isValidChannelUrl(url)) {
                    // The title falls back from the #EXTINF name to tvg-name and then to the
                    // address itself, so a channel is never nameless.
                    String title = !name.isEmpty() ? name : !tvgName.isEmpty() ? tvgName : url;
                    // The logo resolves against the same base. An empty logo stays empty, because
                    // resolve returns empty input unchanged.
                    channels.add(new ChannelInfo(title, url, userAgent, referer, group, resolve(base, logo), id, tvgName));
                }
                // Everything read above belonged to this address, valid or not.
                name = id = tvgName = logo = group = userAgent = referer = "";
            }
        }
        return channels;
    }

    /**
     * The guide addresses the #EXTM3U header declares (url-tvg, x-tvg-url; each may list several,
     * comma-separated), resolved against base, in order and without repeats. The first is the
     * primary guide.
     */
    public static ArrayList<String> collectEpgUrls(String text, String base) {
        LinkedHashSet<String> urls = new LinkedHashSet<>();
        for (String raw : text.replace("\ufeff", "").split("\r\n|\r|\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            // Only the header line declares guides; anything else first means there is none.
            if (!line.startsWith("#EXTM3U")) break;
            // url-tvg addresses are added before x-tvg-url ones, which decides which guide counts
            // as primary.
            for (String name : new String[]{"url-tvg", "x-tvg-url"})
                for (String part : attribute(line, name).split(",")) {
                    String url = resolve(base, part.trim());
                    // Empty parts are skipped before the validity check. The set drops repeats and
                    // keeps first-seen order.
                    if (!part.trim().isEmpty() && isValidChannelUrl(url)) urls.add(url);
                }
            // Only the first non-blank line is ever examined.
            break;
        }
        return new ArrayList<>(urls);
    }

    public static boolean isValidChannelUrl(String url) {
        // The null check comes first, so parseHttpUri is never handed null.
        return url != null && UrlUtil.parseHttpUri(url) != null;
    }

    /** Values of the ui_language setting: the device language, or one of the UI languages. */
    public static boolean isSupportedLanguage(String language) {
        return "system".equals(language) || "zh-CN".equals(language) || "zh-TW".equals(language) || "en".equals(language);
    }

    /**
     * False after the clock went back behind the highest time seen (high_water), and for a
     * licence state stored before this check existed (no "verified" mark) until the server is
     * asked again. An empty store counts as synced: there is nothing to distrust yet.
     */
    public static boolean isTimeSynced(Context context, SharedPreferences prefs) {
        if (prefs.contains("status") && !prefs.getBoolean("verified", false)) return false;
        long now = System.currentTimeMillis();
        long highWater = prefs.getLong("high_water", 0L);
        // Example: with high_water at 1,000,000 and now at 940,000 (the clock moved back a
        // minute), this returns false and leaves the store unchanged.
        if (now < highWater) return false;
        // Raised at most once a minute, so frequent checks do not rewrite the file.
        if (highWater > 0L && now - highWater >= 60_000L) prefs.edit().putLong("high_water", now).apply();
        return true;
    }

    /**
     * Probes a channel before casting: the format from the first bytes (DeviceHelper.
     * detectMimeType), the single variant of a wrapping HLS master (AppInitializer.
     * selectPlaybackUrl), and for Google Cast the HLS segment hints. When the receiver cannot play
     * the format directly and the router offers a compatible entry, that entry is used instead
     * (hasVideo marks it). A failed probe is noted in the log and leaves the original address.
     */
    public static StreamOptions resolveStream(String url, String userAgent, String referer, String compatibleUrl, Toggleable cancel, boolean googleCast) {
        StreamOptions options = new StreamOptions();
        // source starts as the given address, so every path returns it unless a variant or the
        // compatible entry replaces it.
        options.source = url;
        try {
            // One-element arrays serve as out-parameters for the address after redirects and for
            // the declared Content-Type.
            String[] finalUrl = new String[1];
            String[] declared = new String[1];
            byte[] head = fetchHead(url, userAgent, referer, finalUrl, declared);
            options.mimeType = DeviceHelper.detectMimeType(finalUrl[0], declared[0], head);
            options.log.append("探测格式=").append(options.mimeType).append('\n');
            // Variant handling is skipped once cancel is enabled. The sniffed head bytes double as
            // the master text, so only the first 64 KiB of the playlist is seen.
            if (options.mimeType.equals("application/x-mpegURL") && !cancel.isEnabled()) {
                String master = new String(head, StandardCharsets.UTF_8);
                String media = master;
                // An empty variant means there is no #EXT-X-STREAM-INF entry. In that case media
                // stays the master, and the master is the text checked for the segment hint.
                String variant = firstVariant(master);
                if (!variant.isEmpty()) {
                    // Resolved against the address after redirects, since a relative variant is
                    // relative to where the playlist was actually served from.
                    String variantUrl = URI.create(finalUrl[0]).resolve(variant).toString();
                    String variantText = "";
                    boolean loaded = false;
                    try {
                        // A failed variant fetch is logged but not fatal: loaded stays false, and
                        // selectPlaybackUrl is still called with empty variant text.
                        variantText = new String(fetchHead(variantUrl, userAgent, referer, new String[1], new String[1]), StandardCharsets.UTF_8);
                        loaded = true;
                        media = variantText;
                    } catch (Exception e) {
                        options.log.append("子列表读取失败：").append(e.getClass().getSimpleName()).append('\n');
                    }
                    options.source = AppInitializer.selectPlaybackUrl(url, finalUrl[0], master, true, variantUrl, variantText, loaded, false);
                }
                if (googleCast) {
                    // Cast receivers need the segment container named up front.
                    boolean fmp4 = media.contains("#EXT-X-MAP:");
                    options.name = fmp4 ? "fmp4" : "ts";
                    options.language = fmp4 ? "fmp4" : "mpeg2_ts";
                }
            }
            // complete is set only when the probe reaches this point without an exception.
            options.complete = true;
        } catch (Exception e) {
            options.log.append("探测失败：").append(e.getClass().getSimpleName()).append('\n');
        }
        // The fallback needs a non-empty compatible address, no cancel, and a format that
        // playsDirectly rejects. Example: video/mp2t switches to the compatible HLS entry for
        // Google Cast, but keeps the original for other receivers.
        if (compatibleUrl != null && !compatibleUrl.isEmpty() && !cancel.isEnabled() && !playsDirectly(options.mimeType, googleCast)) {
            options.source = compatibleUrl;
            options.mimeType = "application/x-mpegURL";
            options.hasVideo = true;
            if (googleCast) {
                options.name = "ts";
                options.language = "mpeg2_ts";
            }
            options.log.append("改用兼容入口\n");
        }
        return options;
    }

    /** The original address probed again, without a compatible entry (Cast retry). */
    public static StreamOptions buildOptions(String url, String userAgent, String referer, Toggleable cancel) {
        // An empty compatibleUrl disables the fallback, and googleCast true keeps the segment
        // hints.
        return resolveStream(url, userAgent, referer, "", cancel, true);
    }

    /**
     * Programme details from the guide, with a copy button that copies them only while the
     * channel may still be shown (check).
     */
    public static void openChannel(MainActivity activity, String channelName, EpgProgram programme, ReadyCheck check) {
        // The message is the channel, the programme time, a blank line, then the description or a
        // localized placeholder.
        String text = channelName + "\n" + StreamHelpers.formatProgrammeTime(activity, programme, System.currentTimeMillis())
                + "\n\n" + (programme.description.isEmpty() ? StringResources.localize(activity, "未提供节目简介") : programme.description);
        DialogBuilder builder = new DialogBuilder(activity);
        builder.setStyledTitle(programme.title);
        AlertDialog dialog = builder.setMessage(text)
                .setPositiveButton(StringResources.localize(activity, "关闭"), null)
                .setNeutralButton(StringResources.localize(activity, "复制"), null)
                .show();
        // The listener is set after show(), replacing the builder's null one. This bypasses
        // AlertDialog's automatic dismissal, so copying leaves the dialog open; the copied text
        // starts with the title.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new DialogClickListener(activity, programme.title + "\n" + text, check, 0));
    }

    /**
     * HLS and the common progressive types count as playable everywhere, DASH only on Google Cast,
     * MPEG-TS and Matroska only on other receivers, and anything unknown nowhere.
     */
    public static boolean playsDirectly(String mimeType, boolean googleCast) {
        switch (mimeType) {
            case "application/x-mpegURL":
            case "video/mp4":
            case "audio/mp4":
            case "video/webm":
            case "audio/mpeg":
                return true;
            case "application/dash+xml":
                return googleCast;
            case "video/mp2t":
            case "video/x-matroska":
                return !googleCast;
            default:
                return false;
        }
    }

    /** Up to 64 KiB of the body, enough to sniff the format or read a playlist. */
    public static byte[] fetchHead(String url, String userAgent, String referer, String[] finalUrl, String[] contentType) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) StreamHelpers.parseHttpUrl(url).openConnection();
        try {
            // Short timeouts keep a dead source from stalling the probe: 5 s to connect and 8 s
            // per read.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("User-Agent", UrlUtil.firstNonEmpty(userAgent, "", "StreamLab/1.0.116"));
            if (referer != null && !referer.isEmpty()) connection.setRequestProperty("Referer", referer);
            int code = connection.getResponseCode();
            // Any status outside 200–299 throws; resolveStream catches it and logs the exception
            // class.
            if (code < 200 || code >= 300) throw new java.io.IOException("HTTP " + code);
            // getURL, read after the response, reflects any redirect, and relative variants are
            // resolved against it.
            finalUrl[0] = connection.getURL().toString();
            contentType[0] = connection.getContentType();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Each read asks for no more than the remaining room, so the result never exceeds
                // 65,536 bytes. Example: after 61,440 bytes, only 4,096 are requested. End of
                // stream ends the loop early.
                for (int read; out.size() < 65536 && (read = in.read(buffer, 0, Math.min(buffer.length, 65536 - out.size()))) > 0; )
                    out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    public static String firstVariant(String master) {
        boolean streamInf = false;
        for (String raw : master.split("\r\n|\r|\n")) {
            String line = raw.trim();
            // After the first #EXT-X-STREAM-INF tag, the first line that is neither blank nor a
            // tag is returned as written, possibly relative.
            if (line.startsWith("#EXT-X-STREAM-INF:")) streamInf = true;
            else if (streamInf && !line.isEmpty() && !line.startsWith("#")) return line;
        }
        return "";
    }

    /** The comma that ends the attributes and starts the title; commas inside quotes do not count. */
    public static int titleComma(String line) {
        boolean quoted = false;
        // The scan starts at 8, just past '#EXTINF:'. Each quote toggles the quoted state, so the
        // comma inside group-title="A, B" is ignored.
        for (int i = 8; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') quoted = !quoted;
            else if (c == ',' && !quoted) return i;
        }
        return -1;
    }

    /** name="value" (or an unquoted value up to the next space), case-insensitive; "" when absent. */
    public static String attribute(String attributes, String name) {
        // The name must open the text or follow whitespace or a colon, so tvg-name does not match
        // inside x-tvg-name. An unquoted value stops at whitespace, a quote or a comma.
        Matcher matcher = Pattern.compile("(?i)(?:^|[\\s:])" + Pattern.quote(name) + "=(?:\"([^\"]*)\"|([^\\s\",]*))").matcher(attributes);
        if (!matcher.find()) return "";
        return (matcher.group(1) != null ? matcher.group(1) : matcher.group(2)).trim();
    }

    /** Absolute addresses stay as written; relative ones resolve against base when there is one. */
    public static String resolve(String base, String value) {
        // Empty values and missing bases pass through untouched, so an absent logo stays empty.
        if (value.isEmpty() || base == null || base.isEmpty()) return value;
        try {
            // Spaces are escaped only for parsing; an absolute value comes back as originally
            // written. Example: with a base ending in /list/a.m3u, the value 'b c.m3u8' gives the
            // same directory with b%20c.m3u8.
            URI uri = new URI(value.replace(" ", "%20"));
            if (uri.getScheme() != null) return value;
            return new URI(base).resolve(uri).toString();
        } catch (Exception e) {
            // Malformed input is returned as written, and isValidChannelUrl then decides whether
            // it is kept.
            return value;
        }
    }
}
