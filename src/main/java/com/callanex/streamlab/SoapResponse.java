/*
 * Parses a UPnP AVTransport reply body into a small result object in one streaming SAX pass.
 * SoapResponseHandler receives the events and writes the fields, and summary turns them into one
 * log line.
 */
package com.callanex.streamlab;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * What a UPnP AVTransport SOAP reply says: the transport state and status of
 * GetTransportInfo, and whether it is a SOAP fault with its UPnP error code. Values the handler
 * does not accept stay empty.
 */
public final class SoapResponse {
    /**
     * An empty value means not reported; summary prints a dash for it.
     */
    public String transportState = "";
    public String transportStatus = "";
    public String errorCode = "";
    public boolean fault;

    public static SoapResponse parse(byte[] body) throws IOException, ParserConfigurationException, SAXException {
        SoapResponse result = new SoapResponse();
        SoapResponseHandler handler = new SoapResponseHandler(result);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace-aware, so elements are matched by local name whatever prefix the device uses.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        // The handler rejects any DOCTYPE through the lexical handler and any external entity.
        reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
        reader.setEntityResolver(handler);
        reader.setContentHandler(handler);
        // Parse failures reach the caller as IOException or SAXException, and no partial result is
        // returned.
        reader.parse(new InputSource(new ByteArrayInputStream(body)));
        return result;
    }

    /** One line for the cast log, e.g. "PLAYING / OK" or "STOPPED / OK / SOAP fault 701". */
    public final String summary() {
        // A fault with an empty errorCode still ends in the fault text, with nothing after it.
        return (transportState.isEmpty() ? "-" : transportState) + " / "
                + (transportStatus.isEmpty() ? "-" : transportStatus)
                + (fault ? " / SOAP fault " + errorCode : "");
    }
}
