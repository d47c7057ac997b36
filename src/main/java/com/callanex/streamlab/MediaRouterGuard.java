package com.callanex.streamlab;

import android.content.Context;

import java.util.List;

public final class MediaRouterGuard implements AutoCloseable {
    public h4.a_2 callbackHolder;
    public a3.j_2 listener;
    /**
     * Does nothing unless context is that activity type and not destroyed; calls A(false) on every
     * matching fragment.
     */
    public static void hideMediaRouteDialogs(Context context) { if (!(context instanceof androidx.fragment.app.q_2)) return; androidx.fragment.app.q_2 activity = (androidx.fragment.app.q_2) context; if (activity.isDestroyed()) return; for (androidx.fragment.app.n_2 fragment : (List<androidx.fragment.app.n_2>) ((androidx.fragment.app.p_2) activity.w.g).n.c_2.m()) if (fragment instanceof androidx.mediarouter.app.o_2) ((androidx.mediarouter.app.o_2) fragment).A(false); }
    /**
     * Reads both fields once and returns early if either is null.
     */
    @Override public void close() { a3.j_2 callback = listener; h4.a_2 router = callbackHolder; if (router == null || callback == null) return; r4.q_2.b(); router.c_2.e(callback); }
}
