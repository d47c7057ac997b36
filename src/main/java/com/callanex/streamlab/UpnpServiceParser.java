/*
 * A SAX handler for a UPnP device description that fills result: index 0 gets friendlyName, 1 gets
 * URLBase, and 2 and 3 get the type and controlURL of an AVTransport:1 or :2 service. The array
 * needs at least four slots, and the last matching service wins. A DTD or an external entity makes
 * parsing fail.
 */
package com.callanex.streamlab;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public final class UpnpServiceParser extends DefaultHandler2 {
    public final String[] result;
    public final StringBuilder textBuffer = new StringBuilder();
    public boolean inService;
    public String serviceType = "", controlUrl = "";

    public UpnpServiceParser(String[] result) {
        this.result = result;
    }

    @Override
    public final void characters(char[] ch, int start, int length) {
        // A chunk that would bring an element's text to 8192 characters is dropped whole.
        if (textBuffer.length() + length < 8192) textBuffer.append(ch, start, length);
    }

    @Override
    public final void endElement(String uri, String localName, String qName) {
        String text = textBuffer.toString().trim();
        if (qName.equals("friendlyName")) result[0] = text;
        if (qName.equals("URLBase")) result[1] = text;
        if (inService && qName.equals("serviceType")) serviceType = text;
        if (inService && qName.equals("controlURL")) controlUrl = text;
        if (qName.equals("service")) {
            // A service with an empty controlURL does not count; its fields are cleared when the
            // next service element starts.
            if (serviceType.matches("urn:schemas-upnp-org:service:AVTransport:[12]") && !controlUrl.isEmpty()) {
                result[2] = serviceType; result[3] = controlUrl;
            }
            inService = false;
        }
        textBuffer.setLength(0);
    }

    @Override
    public final InputSource resolveEntity(String pub, String sys) throws SAXException { throw new SAXException("entities disabled"); }

    @Override
    public final void startDTD(String name, String pub, String sys) throws SAXException { throw new SAXException("DTD disabled"); }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Clearing at each start keeps a parent's leading text out of the child's value.
        textBuffer.setLength(0);
        if (qName.equals("service")) { inService = true; serviceType = ""; controlUrl = ""; }
    }
}
