/*
 * Adapts one wrapped object to three different uses, and each method casts it to the type that
 * method needs. One method reads it as an AtomicBoolean, one asks it as a Toggleable and also
 * honours thread interruption, and one stops a device and polls it until it reports stopped. A
 * method called on a wrapped object of another type throws ClassCastException.
 */
package com.callanex.streamlab;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class CancelFlagWrapper implements Toggleable, BooleanCheck {

    public final Object wrapped;

    public CancelFlagWrapper(Object wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public boolean get() {
        return ((AtomicBoolean) wrapped).get();
    }

    @Override
    public boolean isEnabled() {
        Toggleable cancelable = (Toggleable) wrapped;
        // Interruption is checked first, so an interrupted thread reports enabled without asking
        // the wrapped object.
        return Thread.currentThread().isInterrupted() || cancelable.isEnabled();
    }

    public boolean awaitReceiverStop() throws IOException, InterruptedException, ParserConfigurationException, SAXException {
        DlnaDevice device = (DlnaDevice) wrapped;
        // With no device there is nothing to stop, so this counts as already stopped.
        if (device == null) {
            return true;
        }
        CastController.sendSoap(device, "Stop", "");
        // The deadline is five seconds in nanoseconds, measured with nanoTime so wall-clock
        // changes don't affect it.
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (System.nanoTime() < deadline) {
            byte[] response = CastController.sendSoap(device, "GetTransportInfo", "");
            SoapResponse soapResponse = SoapResponse.parse(response);
            if (soapResponse.transportState.equals("STOPPED") || soapResponse.transportState.equals("NO_MEDIA_PRESENT")) {
                return true;
            }
            if (soapResponse.fault || soapResponse.transportStatus.equals("ERROR_OCCURRED")) {
                throw new IOException("previous receiver stop failed");
            }
            // Polls every 200 ms, about 25 times before the timeout.
            Thread.sleep(200);
        }
        throw new IOException("previous receiver stop not confirmed");
    }
}
