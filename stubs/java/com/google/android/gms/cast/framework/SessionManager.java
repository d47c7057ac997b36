// Stand-in for com.google.android.gms.cast.framework.SessionManager (play-services-cast-framework):
// at most one CastSession with the stand-in receiver. Selecting the receiver's route starts it,
// endCurrentSession or unselecting the route ends it; listeners hear of it on the main thread.
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import java.util.ArrayList;
import java.util.UUID;

public class SessionManager {
    private final ArrayList<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MediaRouter router;
    private CastSession current;

    SessionManager(MediaRouter router) {
        this.router = router;
    }

    public CastSession getCurrentCastSession() {
        return current;
    }

    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        if (listener == null) throw new IllegalArgumentException("SessionManagerListener can't be null");
        if (!listeners.contains(listener)) listeners.add((SessionManagerListener<CastSession>) listener);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        listeners.remove(listener);
    }

    /** Stops the receiver's media when stopCasting is set, ends the session and releases the route. */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = current;
        if (session == null) return;
        if (stopCasting) session.getRemoteMediaClient().stop();
        end(session, 0);
        if (router.getSelectedRoute().getId().endsWith(ReceiverProvider.ROUTE_ID)) {
            router.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        }
    }

    // Called by the receiver route's controller when the user picks the receiver.
    void start(String routeName) {
        if (current != null) end(current, 0);
        CastSession session = new CastSession(UUID.randomUUID().toString(), routeName);
        current = session;
        notify(l -> l.onSessionStarting(session));
        // The receiver answers the launch asynchronously, as a device on the network would.
        mainHandler.post(() -> {
            if (current != session) return;
            session.connected = true;
            notify(l -> l.onSessionStarted(session, session.sessionId));
        });
    }

    // Called when the route is unselected by other means than endCurrentSession.
    void routeReleased() {
        if (current != null) end(current, 0);
    }

    private void end(CastSession session, int error) {
        current = null;
        notify(l -> l.onSessionEnding(session));
        session.connected = false;
        mainHandler.post(() -> notify(l -> l.onSessionEnded(session, error)));
    }

    private void notify(java.util.function.Consumer<SessionManagerListener<CastSession>> call) {
        for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) call.accept(l);
    }
}
