/*
 * Parses a fixed M3U text with PlaylistParser on SDK 35, checking the channels it yields and the
 * guide addresses in its header. Both tests resolve relative addresses against the playlist's own
 * location, so "live/1.m3u8" under "/lists/tv.m3u" becomes a path in "/lists/".
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaylistParserTest {
    /**
     * Starts with a byte-order mark and ends one EXTINF line with \r\n, so both must be tolerated;
     * url-tvg holds two comma-separated guides and x-tvg-url repeats the first one.
     */
    static final String M3U = "\ufeff#EXTM3U url-tvg=\"guide.xml,http://epg.test/b.xml\" x-tvg-url=\"guide.xml\"\n"
            + "#EXTINF:-1 tvg-id=\"cctv1.cn\" tvg-name=\"CCTV1\" tvg-logo=\"logos/1.png\" group-title=\"央视, 高清\",CCTV-1 综合\n"
            + "#EXTVLCOPT:http-user-agent=Player/2.0\n#EXTVLCOPT:http-referrer=http://ref.test/\n"
            + "live/1.m3u8\n"
            + "#EXTINF:-1,坏地址\nrtmp://x.test/live\n"
            + "#EXTINF:-1 tvg-name=\"Only Name\",\r\nhttps://cdn.test/2.ts\n";

    /** Attributes, groups, per-entry UA/referrer and relative addresses; non-http entries are skipped. */
    @Test
    public void parsesChannels() {
        List<ChannelInfo> channels = PlaylistParser.parse(M3U, "http://host.test/lists/tv.m3u");
        // The rtmp entry is dropped, leaving two channels.
        assertEquals(2, channels.size());
        ChannelInfo first = channels.get(0);
        assertEquals("CCTV-1 综合", first.name);
        assertEquals("http://host.test/lists/live/1.m3u8", first.url);
        // In ChannelInfo, key holds the user agent, note the referrer, extra the resolved logo,
        // subtitle the tvg-id and tag the tvg-name.
        assertEquals("Player/2.0", first.key);
        assertEquals("http://ref.test/", first.note);
        assertEquals("央视, 高清", first.group);
        assertEquals("http://host.test/lists/logos/1.png", first.extra);
        assertEquals("cctv1.cn", first.subtitle);
        assertEquals("CCTV1", first.tag);
        ChannelInfo second = channels.get(1);
        // The options of the first entry do not carry over; no group-title means 未分组.
        assertEquals("Only Name", second.name);
        assertEquals("", second.key);
        assertEquals("未分组", second.group);
    }

    @Test
    public void collectsHeaderGuides() {
        // guide.xml appears once despite being listed twice, in first-seen order, resolved against
        // the playlist location.
        assertEquals(Arrays.asList("http://host.test/lists/guide.xml", "http://epg.test/b.xml"),
                PlaylistParser.collectEpgUrls(M3U, "http://host.test/lists/tv.m3u"));
        // Without an #EXTM3U header no guides are collected, even with an empty base.
        assertEquals(0, PlaylistParser.collectEpgUrls("#EXTINF:-1,x\nhttp://a.test/1\n", "").size());
    }
}
