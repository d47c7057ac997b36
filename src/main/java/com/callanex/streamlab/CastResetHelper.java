/*
 * Clears CastSessionManager's pending, current and requested media ids by setting each static
 * field to the empty string, not null; no other field is touched.
 */
package com.callanex.streamlab;

/**
 * Last step of CastSessionManager.reset: once the session is ended, forget which media the
 * receiver was asked to play, so no later check takes the receiver for playing this app's
 * channel. The connection log and the last media record stay, as diagnostics history.
 */
public final class CastResetHelper {
    public static void reset(android.content.Context context) {
        CastSessionManager.pendingContentId = "";
        CastSessionManager.currentMediaId = "";
        CastSessionManager.requestedContentId = "";
    }
}
