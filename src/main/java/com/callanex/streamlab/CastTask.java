/*
 * Two-stage handover of playback to a Cast session. Mode 0 does the blocking part: it waits for
 * the DLNA receiver to stop, tries to confirm a release for the target URL and title, then posts a
 * mode 1 task on the activity's main handler carrying whether that worked. Mode 1 drops itself
 * unless requestId still equals activity.lastActionTime and the activity is alive. If the release
 * was not confirmed, mode 1 restores the DLNA fields and shows an error. Otherwise it ends a
 * matching Cast session and reports to a CastDisconnectCallback.
 */
package com.callanex.streamlab;

import android.os.Handler;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public final class CastTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final long requestId;
    /**
     * In mode 0 this is the requested URL, where empty means use activity.dlnaUrl; in mode 1 it is
     * the resolved target.
     */
    public final String url;
    /**
     * In mode 0 this says whether to attempt the release; in mode 1 it says whether the release
     * was confirmed.
     */
    public final boolean cast;
    public final String title;
    public final DlnaDevice callback;
    public final String label;
    public final Runnable onDone;

    @Override
    public final void run() {
        int mode = this.mode;
        String url = this.url;
        boolean cast = this.cast;
        switch (mode) {
            case 0: {
                // Stops the previous DLNA playback and confirms the release before casting.
                String title = this.title;
                boolean empty = url.isEmpty();
                boolean released = false;
                MainActivity activity = this.activity;
                // An empty url falls back to the DLNA target stored on the activity.
                String target = empty ? activity.dlnaUrl : url;
                DlnaDevice callback = this.callback;
                CancelFlagWrapper stopper = new CancelFlagWrapper(callback);
                try {
                    stopper.awaitReceiverStop();
                    // The release is confirmed only when cast is set and both release calls return
                    // true; the title call is skipped if the URL call fails.
                    if (cast && AppSettingsUtils.sendCastRelease(target) && AppSettingsUtils.sendCastRelease(title)) {
                        released = true;
                    }
                } catch (Exception e) {
                    // The release stays unconfirmed.
                }
                // The argument order selects the mode 1 constructor; released travels in the cast
                // slot.
                activity.mainHandler.post(new CastTask(activity, this.requestId, released, target, title, callback, this.label, this.onDone));
                return;
            }
            default: {
                MainActivity activity = this.activity;
                long lastActionTime = activity.lastActionTime;
                long requestId = this.requestId;
                // A newer action changes lastActionTime, so an outdated result is ignored, as is
                // one arriving at a finishing or destroyed activity.
                if (requestId == lastActionTime && !activity.isDestroyed() && !activity.isFinishing()) {
                    // Unconfirmed release: the URL, title and device (only when not null) go back
                    // on the activity, castInProgress is cleared, and an error is shown.
                    if (!cast) {
                        activity.castInProgress = false;
                        activity.dlnaUrl = url;
                        activity.castUrl = this.title;
                        DlnaDevice callback = this.callback;
                        if (callback != null) {
                            activity.dlnaDevice = callback;
                        }
                        activity.updateCastButtons();
                        activity.showError("上一段投屏停止或转码释放未确认，请先停止旧投屏后重试");
                    } else {
                        CastDisconnectCallback done = new CastDisconnectCallback(activity, requestId, this.label, this.onDone);
                        // No URL means there is nothing to disconnect, so success is reported at
                        // once.
                        if (url.isEmpty()) {
                            done.accept(Boolean.TRUE);
                        } else {
                            CastSession session = CastSessionManager.getCastSession(activity);
                            if (session != null && session.isConnected()) {
                                RemoteMediaClient client = session.getRemoteMediaClient();
                                MediaInfo info;
                                if (client == null) {
                                    info = null;
                                } else {
                                    info = client.getMediaInfo();
                                }
                                // If the session plays different content, it is left running and
                                // failure is reported; matching or unknown media goes on to end
                                // it.
                                if (info != null && !url.equals(info.getContentId())) {
                                    done.accept(Boolean.FALSE);
                                } else {
                                    // Ends the current cast session and waits up to 8 seconds for it to close.
                                    try {
                                        CastContext castContext = CastContext.getSharedInstance(activity);
                                        SessionManager sessions = castContext.getSessionManager();
                                        // Single-element arrays let this code, the listener and
                                        // the timeout task read and set the same flag and timeout
                                        // reference.
                                        boolean[] finished = {false};
                                        Runnable[] timeout = {null};
                                        Session listener = new Session(finished, timeout, sessions, done, session, 0);
                                        timeout[0] = new CheckTask(finished, sessions, listener, done, session, 0);
                                        // The listener is registered and the 8000 ms timeout armed
                                        // before the end call, so the session end is already being
                                        // watched when it starts.
                                        sessions.addSessionManagerListener(listener, CastSession.class);
                                        Handler handler = CastSessionManager.mainHandler;
                                        handler.postDelayed(timeout[0], 8000L);
                                        // If ending cannot start, the timeout and listener are
                                        // removed and failure is reported, unless finished was
                                        // already set.
                                        if (!CastSessionManager.endCastSession(activity, session)) {
                                            handler.removeCallbacks(timeout[0]);
                                            sessions.removeSessionManagerListener(listener, CastSession.class);
                                            if (!finished[0]) {
                                                finished[0] = true;
                                                done.accept(Boolean.FALSE);
                                            }
                                        }
                                    } catch (RuntimeException | LinkageError e) {
                                        done.accept(Boolean.FALSE);
                                    }
                                }
                            } else {
                                done.accept(Boolean.TRUE);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    public CastTask(MainActivity activity, long requestId, boolean cast, String url, String title, DlnaDevice callback, String label, Runnable onDone) {
        super();
        this.mode = 1;
        this.activity = activity;
        this.requestId = requestId;
        this.cast = cast;
        this.url = url;
        this.title = title;
        this.callback = callback;
        this.label = label;
        this.onDone = onDone;
    }

    /**
     * Mode 0 constructor; it differs from the mode 1 constructor only in argument order.
     */
    public CastTask(MainActivity activity, String url, boolean cast, DlnaDevice callback, String title, long requestId, String label, Runnable onDone) {
        super();
        this.mode = 0;
        this.activity = activity;
        this.url = url;
        this.cast = cast;
        this.callback = callback;
        this.title = title;
        this.requestId = requestId;
        this.label = label;
        this.onDone = onDone;
    }
}
