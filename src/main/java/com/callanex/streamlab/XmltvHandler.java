/*
 * SAX handler that loads an XMLTV guide into two maps supplied by the caller: channelMap from
 * normalized display name to the set of channel ids, and programmeMap from a programme's channel
 * attribute to its EpgProgram list. startElement records the current element and programme
 * attributes, characters buffers text up to a cap, and endElement commits the buffered text. A DTD
 * is refused, the root must be tv, and channel and programme counts are capped. Only programmes
 * inside a time window around nowMillis are kept.
 */
package com.callanex.streamlab;

import app.media.MediaTrackParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public final class XmltvHandler extends DefaultHandler2 {
    /**
     * Id of the channel element being read; it is empty outside one, which keeps display-name from
     * being recorded.
     */
    public String channelId = "";
    /**
     * Channel attribute of the current programme; it is null when absent, and the programme is
     * then dropped.
     */
    public String channelName = "";
    public int channelCount;
    public int programmeCount;
    /**
     * Set at each start tag and cleared at each end tag; it picks the text cap.
     */
    public String currentTag = "";
    public String title = "";
    public String description = "";
    /**
     * Values from MediaTrackParser.parseTimestamp, where a negative value counts as no time. A
     * programme needs start >= 0, but a negative stop is accepted as open-ended.
     */
    public long startTime;
    public long stopTime;
    public boolean inProgramme;
    public boolean rootSeen;

    /**
     * Filled in place, so repeated parses into the same maps add to them.
     */
    public final HashMap channelMap, programmeMap;
    /**
     * Shared buffer reset at every start and end tag, so only text since the latest tag boundary
     * reaches endElement.
     */
    public final StringBuilder textBuffer = new StringBuilder();

    public final long nowMillis;

    public XmltvHandler(HashMap channelMap, long nowMillis, HashMap programmeMap) {
        this.channelMap = channelMap;
        this.nowMillis = nowMillis;
        this.programmeMap = programmeMap;
    }

    public final void characters(char[] chars, int start, int length) {

        // Caps text at 8192 chars for desc and 1024 otherwise. Text can arrive over several calls
        // and the cap applies to their total; the excess is cut silently. E.g. with 1000 chars
        // buffered outside desc, a 50-char chunk appends 24.
        int limit = currentTag.equals("desc") ? 8192 : 1024;
        int count = Math.min(length, limit - textBuffer.length());
        if (count > 0) {
            textBuffer.append(chars, start, count);

        }
    }

    public final void endElement(String uri, String localName, String qName) {

        String text = textBuffer.toString().trim();
        if (qName.equals("display-name") && !inProgramme && !channelId.isEmpty() && !text.isEmpty()) {
            // Names are normalized for matching: lowercased with Locale.ROOT, whitespace and - _ .
            // · removed, then the quality suffixes removed, longest first so the shorter one
            // leaves nothing behind. "CCTV-1 高清" becomes "cctv1".
            String key = text.toLowerCase(Locale.ROOT).replaceAll("[\\s\\-_.·]", "").replace("超高清", "").replace("超清", "").replace("高清", "");
            Set set = (Set) channelMap.get(key);
            if (set == null) {
                set = new HashSet();
                channelMap.put(key, set);
            }
            // A name shared by several channels maps to all of their ids.
            set.add(channelId);
        }
        // Only the first title and desc inside a programme are kept.
        if (qName.equals("title") && inProgramme && title.isEmpty()) {
            title = text;
        }
        if (qName.equals("desc") && inProgramme && description.isEmpty()) {
            description = text;
        }
        if (qName.equals("programme")) {
            inProgramme = false;
            String programmeChannel = channelName;
            // Keeps programmes starting before now + 7 days (604800000 ms) whose stop is unknown
            // or later than now - 12 h (43200000 ms); one that ended 13 h ago is dropped.
            if (programmeChannel != null && startTime >= 0 && startTime < nowMillis + 604800000) {
                long stop = stopTime;
                if (stop < 0 || stop > nowMillis - 43200000) {
                    List list = (List) programmeMap.get(programmeChannel);
                    if (list == null) {
                        list = new ArrayList();
                        programmeMap.put(channelName, list);
                    }
                    // A missing title gets a placeholder text.
                    list.add(new EpgProgram(startTime, stopTime, channelName, title.isEmpty() ? "未提供节目名称" : title, description));
                }
            }
        }
        if (qName.equals("channel")) {
            // Clearing channelId when a channel ends keeps later display-name elements from being
            // filed under it.
            channelId = "";
        }

        // Buffer and tag are reset after every end tag, including ones that matched no case.
        textBuffer.setLength(0);
        currentTag = "";
    }

    /**
     * When this handler gets DTD events, any DOCTYPE declaration ends the parse with a
     * SAXException.
     */
    public final void startDTD(String name, String publicId, String systemId) throws SAXException {
        throw new SAXException("DTD disabled");
    }

    public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        // The first element must be tv; anything else fails at once.
        if (!rootSeen) {
            if (!qName.equals("tv")) {
                throw new SAXException("不是 XMLTV 文件");
            }
            rootSeen = true;
        }
        currentTag = qName;
        textBuffer.setLength(0);
        if (qName.equals("channel")) {
            // More than 20000 channels or 75000 programmes ends the whole parse instead of
            // truncating it.
            if (++channelCount > 20000) {
                throw new SAXException("频道条目过多");
            }
            channelId = attributes.getValue("id") == null ? "" : attributes.getValue("id");
        }
        if (qName.equals("programme")) {
            if (++programmeCount > 75000) {
                throw new SAXException("节目条目过多");
            }
            inProgramme = true;
            // getValue returns null for a missing attribute; channel may stay null, and the
            // timestamps come from whatever parseTimestamp makes of it.
            channelName = attributes.getValue("channel");
            startTime = MediaTrackParser.parseTimestamp(attributes.getValue("start"));
            stopTime = MediaTrackParser.parseTimestamp(attributes.getValue("stop"));
            // Title and description are reset per programme, so the first-only rule in endElement
            // starts fresh.
            title = "";
            description = "";
        }
    }
}
