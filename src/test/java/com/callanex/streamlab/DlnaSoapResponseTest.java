/*
 * Parses AVTransport SOAP replies with SoapResponse.parse and checks the fields that playback
 * confirmation and the stop wait read. A transport-info reply gives its state, status and summary,
 * and a fault gives its UPnP error code. Values outside the expected set come back empty, and a
 * document that declares a DOCTYPE is refused.
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xml.sax.SAXException;

/** The AVTransport reply rules CastController's playback confirmation and stop wait rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DlnaSoapResponseTest {
    /**
     * Wraps a body fragment in a SOAP 1.1 envelope as UTF-8 bytes, so each test supplies only the
     * reply element under s:Body.
     */
    static byte[] envelope(String body) {
        return ("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + body + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void transportInfoIsReadWhateverThePrefix() throws Exception {
        // The response element uses the prefix m rather than the usual u, so the state and status
        // must be found by local name whatever the prefix.
        SoapResponse state = SoapResponse.parse(envelope(
                "<m:GetTransportInfoResponse xmlns:m=\"urn:schemas-upnp-org:service:AVTransport:1\">"
                        + "<CurrentTransportState>PLAYING</CurrentTransportState>"
                        + "<CurrentTransportStatus>OK</CurrentTransportStatus></m:GetTransportInfoResponse>"));
        assertFalse(state.fault);
        assertEquals("PLAYING", state.transportState);
        assertEquals("OK", state.transportStatus);
        // The summary joins state and status with " / ".
        assertEquals("PLAYING / OK", state.summary());
    }

    @Test
    public void faultCarriesTheUpnpErrorCodeAndUnknownValuesStayEmpty() throws Exception {
        // The error code sits inside detail/UPnPError in its own default namespace, two levels
        // below the SOAP Fault.
        SoapResponse fault = SoapResponse.parse(envelope("<s:Fault><faultcode>s:Client</faultcode><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>701</errorCode></UPnPError>"
                + "</detail></s:Fault>"));
        assertTrue(fault.fault);
        assertEquals("701", fault.errorCode);
        // DANCING is not a known transport state and 12x is not numeric, so both fields must stay
        // empty rather than echo the raw text.
        SoapResponse odd = SoapResponse.parse(envelope(
                "<u:R xmlns:u=\"x\"><CurrentTransportState>DANCING</CurrentTransportState><errorCode>12x</errorCode></u:R>"));
        assertEquals("", odd.transportState);
        assertEquals("", odd.errorCode);
    }

    /**
     * The DOCTYPE declares an external entity, and the parser must throw SAXException rather than
     * resolve it.
     */
    @Test(expected = SAXException.class)
    public void doctypeIsRefused() throws Exception {
        SoapResponse.parse(("<?xml version=\"1.0\"?><!DOCTYPE x [<!ENTITY e SYSTEM \"file:///etc/passwd\">]>"
                + "<x>&e;</x>").getBytes(StandardCharsets.UTF_8));
    }
}
