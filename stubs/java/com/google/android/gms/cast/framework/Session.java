// Stand-in for com.google.android.gms.cast.framework.Session (play-services-cast-framework).
package com.google.android.gms.cast.framework;

/**
 * The real Session also reports connecting, suspended and other states; only isConnected exists
 * here.
 */
public abstract class Session {
    volatile boolean connected;

    public boolean isConnected() {
        return connected;
    }
}
