/*
 * Tests the XMLTV parsing rules of MediaTrackParser against a fixed clock of noon UTC on one day,
 * plus the refresh timing in AppInitializer.isRefreshDue. Parsing goes through a temporary file
 * stream, so gzip is detected from the content and not the .xml name. Refusals must arrive as
 * SAXException carrying a specific message.
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.media.MediaTrackParser;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** XMLTV rules: timestamps, the kept window, limits, channel matching, gzip, DTDs; refresh timing. */
@RunWith(RobolectricTestRunner.class)
public final class EpgRulesTest {
    /**
     * A fixed now, so the kept window and the end times filled in below do not depend on when the
     * test runs.
     */
    static final long NOW = Instant.parse("2026-01-01T12:00:00Z").toEpochMilli();
    static final long HOUR = 3600_000L;

    /**
     * Writes the bytes to a temporary .xml file and parses from a file stream, using NOW as the
     * reference for which programmes to keep.
     */
    static MediaTrackParser parse(byte[] data) throws Exception {
        File file = File.createTempFile("epg", ".xml");
        Files.write(file.toPath(), data);
        try (FileInputStream in = new FileInputStream(file)) {
            return MediaTrackParser.parseManifest(in, NOW);
        }
    }

    static MediaTrackParser parse(String xml) throws Exception {
        return parse(xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The parse must fail with a SAXException whose message contains the given text, and a
     * successful parse fails the test.
     */
    static void refused(String xml, String message) throws Exception {
        try {
            parse(xml);
            fail(message);
        } catch (org.xml.sax.SAXException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(message));
        }
    }

    @Test
    public void timestampsTakeTheirOffsetAndRejectBadShapes() {
        // 12:00 at +0800 is 04:00 UTC, and 12:00 at -0130 is 13:30 UTC with the seconds omitted. A
        // bare date is midnight UTC.
        assertEquals(Instant.parse("2026-01-01T04:00:00Z").toEpochMilli(), MediaTrackParser.parseTimestamp("20260101120000 +0800"));
        assertEquals(Instant.parse("2026-01-01T13:30:00Z").toEpochMilli(), MediaTrackParser.parseTimestamp("202601011200 -0130"));
        assertEquals(Instant.parse("2026-01-01T00:00:00Z").toEpochMilli(), MediaTrackParser.parseTimestamp("20260101"));
        // Each bad shape returns -1 rather than throwing: null, empty, a stamp cut at the hour,
        // month 13, a two-digit offset and a dashed ISO date.
        for (String bad : new String[]{null, "", "2026010112", "20261301000000 +0000", "20260101120000 +08", "2026-01-01"}) {
            assertEquals(bad, -1, MediaTrackParser.parseTimestamp(bad));
        }
    }

    @Test
    public void keepsTheWindowFillsEndsAndEnforcesLimits() throws Exception {
        // old ended before NOW, late starts a week later, and the last programme has no channel,
        // so only the two programmes on Jan 1 for channel a are kept.
        MediaTrackParser guide = parse("<tv>"
                + "<programme channel=\"a\" start=\"20251231220000 +0000\" stop=\"20251231230000 +0000\"><title>old</title></programme>"
                + "<programme channel=\"a\" start=\"20260101110000 +0000\"><title>now</title></programme>"
                + "<programme channel=\"a\" start=\"20260101130000 +0000\"></programme>"
                + "<programme channel=\"a\" start=\"20260108130000 +0000\"><title>late</title></programme>"
                + "<programme start=\"20260101110000 +0000\"><title>no channel</title></programme></tv>");
        assertEquals(2, guide.count);
        List<EpgProgram> a = (List<EpgProgram>) ((java.util.Map) guide.storage).get("a");
        assertEquals("now", a.get(0).title);
        // now has no stop time, so its end is filled from the next kept start at 13:00, which is
        // NOW + 1 h. The untitled programme has no later kept programme, so its end stays -1 and
        // it gets the placeholder title.
        assertEquals(NOW + HOUR, a.get(0).end);
        assertEquals("未提供节目名称", a.get(1).title);
        assertEquals(-1, a.get(1).end);

        // The root must be tv, and more than 20000 channels or 75000 programmes is refused.
        refused("<rss/>", "不是 XMLTV 文件");
        refused("<tv>" + "<channel id=\"x\"/>".repeat(20001) + "</tv>", "频道条目过多");
        refused("<tv>" + "<programme/>".repeat(75001) + "</tv>", "节目条目过多");
    }

    @Test
    public void channelsMatchByIdThenNormalisedNameOrAlias() throws Exception {
        MediaTrackParser guide = parse("<tv><channel id=\"c1\"><display-name>CCTV-1 高清</display-name></channel>"
                + "<channel id=\"d1\"><display-name>Same</display-name></channel><channel id=\"d2\"><display-name>same</display-name></channel>"
                + "<programme channel=\"c1\" start=\"20260101110000 +0000\"><title>c1</title></programme>"
                + "<programme channel=\"d1\" start=\"20260101110000 +0000\"><title>d1</title></programme></tv>");
        // Each case is tvg-id, name and alias. They cover an exact id, a name differing from
        // CCTV-1 高清 only in case, separator and suffix, a match through the alias alone, and an id
        // that does not exist falling back to the name.
        String[][] cases = {{"c1", "x", ""}, {"", "cctv_1 超高清", ""}, {"", "x", "CCTV 1"}, {"zz", "CCTV1 超清", ""}};
        for (String[] c : cases) {
            EpgProgram now = guide.findEntry(new ChannelInfo(c[1], "http://h/", "", "", "", "", c[0], c[2]), NOW);
            assertEquals(String.join("|", c), "c1", now.title);
        }
        // A name that two guide channels share is ambiguous and matches nothing.
        assertTrue(guide.findList(new ChannelInfo("SAME", "http://h/", "", "", "", "", "", "")).isEmpty());
    }

    @Test
    public void gzipIsDetectedAndDtdsAreRefused() throws Exception {
        String xml = "<tv><programme channel=\"a\" start=\"20260101110000 +0000\"><title>t</title></programme></tv>";
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(packed)) {
            gz.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(1, parse(packed.toByteArray()).count);
        refused("<?xml version=\"1.0\"?><!DOCTYPE tv [<!ENTITY x SYSTEM \"file:///etc/passwd\">]><tv>&x;</tv>", "DTD disabled");
    }

    @Test
    public void refreshIsDueByPeriodAndAtMostHourly() {
        // The first argument acts as a period: 0 never refreshes and 1 means a day (23 h not due,
        // 25 h due). With -1 and no update recorded it is due at once, and with a recorded update
        // the threshold falls between 5 and 7 hours. An attempt half an hour ago blocks a refresh
        // in every case.
        long now = NOW;
        assertFalse(AppInitializer.isRefreshDue(0, now, 0, 0));
        assertTrue(AppInitializer.isRefreshDue(-1, now, 0, 0));
        assertFalse(AppInitializer.isRefreshDue(-1, now, 0, now - HOUR / 2));
        assertFalse(AppInitializer.isRefreshDue(-1, now, now - 5 * HOUR, now - 2 * HOUR));
        assertTrue(AppInitializer.isRefreshDue(-1, now, now - 7 * HOUR, now - 2 * HOUR));
        assertFalse(AppInitializer.isRefreshDue(1, now, now - 23 * HOUR, 0));
        assertTrue(AppInitializer.isRefreshDue(1, now, now - 25 * HOUR, 0));
        assertFalse(AppInitializer.isRefreshDue(7, now, now - 6 * 24 * HOUR, 0));
        // A clock set back behind the last update makes it due.
        assertTrue(AppInitializer.isRefreshDue(7, now, now + HOUR, 0));
    }
}
