/*
 * Parses a SOAP response with SAX. It records in the SoapResponse whether a Fault element
 * appeared, and stores the transport state, transport status and error code only when their text
 * matches an accepted value.
 */
package com.callanex.streamlab;

import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public final class SoapResponseHandler extends DefaultHandler2 {
    public final SoapResponse result;
    public final StringBuilder text = new StringBuilder();

    public SoapResponseHandler(SoapResponse out) {
        result = out;
    }

    @Override public void startDTD(String name, String publicId, String systemId)
            throws SAXException {
        // Any DOCTYPE aborts parsing, and resolveEntity below refuses every external entity, so
        // the response cannot pull in outside content.
        throw new SAXException("DTD disabled");
    }

    @Override public InputSource resolveEntity(String publicId, String systemId)
            throws SAXException {
        throw new SAXException("entities disabled");
    }

    @Override public void startElement(String uri, String local,
                                       String qName, Attributes attributes) {
        text.setLength(0);
        // The local name is preferred; when the parser supplies an empty one, qName is compared as
        // given, prefix included.
        String name = local.isEmpty() ? qName : local;
        if (name.equals("Fault")) result.fault = true;
    }

    @Override public void characters(char[] chars, int start, int count)
            throws SAXException {
        // The limit applies to the text gathered since the last element boundary; e.g. 8000
        // buffered chars plus a 200-char chunk exceeds 8192 and aborts the parse.
        if (text.length() + count > 8192) {
            throw new SAXException("SOAP text limit");
        }
        text.append(chars, start, count);
    }

    @Override public void endElement(String uri, String local, String qName) {
        String name = local.isEmpty() ? qName : local;
        String value = text.toString().trim();
        // Only the listed states are stored, so any other text leaves transportState unchanged.
        if (name.equals("CurrentTransportState")
                && Arrays.asList("STOPPED", "PLAYING", "TRANSITIONING",
                "PAUSED_PLAYBACK", "PAUSED_RECORDING",
                "RECORDING", "NO_MEDIA_PRESENT").contains(value)) {
            result.transportState = value;
        }
        if (name.equals("CurrentTransportStatus")
                && Arrays.asList("OK", "ERROR_OCCURRED").contains(value)) {
            result.transportStatus = value;
        }
        // errorCode is kept only as one to six digits, e.g. "402"; longer or non-numeric text is
        // dropped.
        if (name.equals("errorCode") && value.matches("[0-9]{1,6}")) {
            result.errorCode = value;
        }
        // Because the buffer is cleared here, a parent element's text holds only the characters
        // that come after its last child closed.
        text.setLength(0);
    }
}
