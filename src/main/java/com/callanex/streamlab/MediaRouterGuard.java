/*
 * Keeps a CastContext and its CastSession listener so that close() can unregister the listener,
 * and offers a static helper that dismisses open media route dialogs.
 */
package com.callanex.streamlab;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

public final class MediaRouterGuard implements AutoCloseable {
    /**
     * The caller must set both fields. Until both are non-null, close() does nothing.
     */
    public CastContext castContext;
    public SessionManagerListener<CastSession> listener;
    /**
     * Does nothing unless context is that activity type and not destroyed; dismisses every
     * mediarouter chooser or controller dialog fragment.
     */
    public static void hideMediaRouteDialogs(Context context) { if (!(context instanceof FragmentActivity)) return; FragmentActivity activity = (FragmentActivity) context; if (activity.isDestroyed()) return; for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) { if (fragment instanceof MediaRouteChooserDialogFragment) ((MediaRouteChooserDialogFragment) fragment).dismiss(); if (fragment instanceof MediaRouteControllerDialogFragment) ((MediaRouteControllerDialogFragment) fragment).dismiss(); } }
    /**
     * Reads each field into a local once before testing it. The fields are not cleared afterwards,
     * so a second close() asks the session manager to remove the same listener again.
     */
    @Override public void close() { SessionManagerListener<CastSession> callback = listener; CastContext context = castContext; if (context == null || callback == null) return; context.getSessionManager().removeSessionManagerListener(callback, CastSession.class); }
}
