/*
 * Completes one pending Cast disconnect when the exact CastSession instance it was given ends. The
 * finished and timeout arrays are one-slot cells shared with the timeout runnable, so both sides
 * see the same flag and the same posted callback. Whichever runs first sets finished[0], and the
 * other then does nothing. Only onSessionEnded acts; every other listener callback is empty.
 */
package com.callanex.streamlab;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

/**
 * Waits for the Cast session that CastTask asked to end. When that session reports it ended,
 * the wait is over: the 8 s timeout (CheckTask mode 0) is cancelled, this listener removes
 * itself and the step is reported done. `finished` is shared with the timeout so only one of
 * them reports.
 */
public final class Session implements SessionManagerListener<CastSession> {
    public final boolean[] finished;
    public final Runnable[] timeout;
    public final SessionManager sessions;
    public final CastDisconnectCallback done;
    public final CastSession session;
    public final int kind;

    public Session(boolean[] finished, Runnable[] timeout, SessionManager sessions, CastDisconnectCallback done,
            CastSession session, int kind) {
        this.finished = finished;
        this.timeout = timeout;
        this.sessions = sessions;
        this.done = done;
        this.session = session;
        this.kind = kind;
    }

    @Override public void onSessionEnded(CastSession ended, int error) {
        // The session is compared by reference, so the end of any other session is ignored. The
        // finished check stops a second report after the timeout has already fired.
        if (ended != session || finished[0]) return;
        finished[0] = true;
        // The slot may still be null, so removal is guarded.
        if (timeout[0] != null) CastSessionManager.mainHandler.removeCallbacks(timeout[0]);
        sessions.removeSessionManagerListener(this, CastSession.class);
        done.accept(Boolean.TRUE);
    }

    @Override public void onSessionStarting(CastSession s) {}
    @Override public void onSessionStarted(CastSession s, String sessionId) {}
    @Override public void onSessionStartFailed(CastSession s, int error) {}
    @Override public void onSessionEnding(CastSession s) {}
    @Override public void onSessionResuming(CastSession s, String sessionId) {}
    @Override public void onSessionResumed(CastSession s, boolean wasSuspended) {}
    @Override public void onSessionResumeFailed(CastSession s, int error) {}
    @Override public void onSessionSuspended(CastSession s, int reason) {}
}
