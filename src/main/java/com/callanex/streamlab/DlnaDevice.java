/*
 * Immutable holder built once per renderer found; the three strings are kept as given and nothing
 * here checks them.
 */
package com.callanex.streamlab;

/**
 * A UPnP media renderer found by SSDP: its friendly name, the absolute AVTransport control URL
 * and that service's type, which SOAP actions are addressed to.
 */
public final class DlnaDevice {
    public final String name;
    public final String controlUrl;
    public final String serviceType;

    public DlnaDevice(String name, String controlUrl, String serviceType) {
        this.name = name;
        this.controlUrl = controlUrl;
        this.serviceType = serviceType;
    }
}
