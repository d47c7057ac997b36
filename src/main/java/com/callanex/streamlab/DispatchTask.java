package com.callanex.streamlab;

import android.app.AlertDialog;
import android.os.Handler;
import android.widget.TextView;

import com.google.android.gms.cast.CastDevice;

import castclient.CastConnectionHelper;
import castclient.CastController;
import castlink.CastLog;
import castlink.CastSession;
import castlink.NamespaceListener;
import castmedia.MessageReceiver;
import runners.ResultMessage;
import tasks.TaskCallable;
import tasks.TaskResult;

import java.util.HashMap;

/**
 * Runnable whose work depends on kind, and the meaning of first, second and third changes with it.
 * Kinds 0 and 1 refresh dialog text, 2 and 3 route cast messages, and any other kind runs a task.
 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public Object first;
    public Object second;
    public Object third;

    /**
     * kind is taken from mode, and run only handles 0 and 1 with these field types. Any other
     * value would fall into the task branch with the wrong casts.
     */
    public DispatchTask(Object target, AlertDialog dialog, TextView errorText, int mode) {
        this.kind = mode;
        this.third = target;
        this.first = dialog;
        this.second = errorText;
    }

    public DispatchTask(CastSession session, String namespace, String message) {
        this.kind = 2;
        this.first = session;
        this.second = namespace;
        this.third = message;
    }

    /**
     * helper is not stored. Only the controller's namespace map is used in run.
     */
    public DispatchTask(CastConnectionHelper helper, CastController controller, String namespace, String message) {
        this.kind = 3;
        this.first = controller;
        this.second = namespace;
        this.third = message;
    }

    /**
     * Leaves all three fields null, so the task branch needs first, second and third assigned
     * before run is posted.
     */
    public DispatchTask() {
        this.kind = 4;
    }

    @Override
    public void run() {
        NamespaceListener listener;
        switch (this.kind) {
            case 0:
                ActionOverlay overlay = (ActionOverlay) this.third;
                // Reposts itself every 1000 ms. The loop ends once the overlay is cancelled or the
                // dialog stops showing.
                if (!overlay.cancelled && ((AlertDialog) this.first).isShowing()) {
                    ((TextView) this.second).setText(overlay.describeStatus());
                    overlay.handler.postDelayed(this, 1000L);
                    return;
                }
                return;
            case 1:
                AlertDialog alertDialog = (AlertDialog) this.first;
                MainActivity mainActivity = (MainActivity) this.third;
                // Stops refreshing once the dialog is hidden or the activity is destroyed, so no
                // text is set on a dead screen.
                if (!alertDialog.isShowing() || mainActivity.isDestroyed()) {
                    return;
                }
                ((TextView) this.second).setText(mainActivity.buildDiagnostics());
                mainActivity.mainHandler.postDelayed(this, 1000L);
                return;
            case 2:
                CastSession castSession = (CastSession) this.first;
                HashMap namespaces = castSession.owner.namespaces;
                // Only the lookup holds the map's lock. onMessage runs outside it, so a receiver
                // can change the map without deadlocking.
                synchronized (namespaces) {
                    listener = (NamespaceListener) namespaces.get((String) this.second);
                }
                if (listener != null) {
                    String str = (String) this.third;
                    CastDevice castDevice = castSession.owner.device;
                    ((MessageReceiver) listener).onMessage(str);
                    return;
                } else {
                    Object[] objArr = {this.second};
                    // A message for an unregistered namespace is dropped and only logged.
                    CastLog.log.warn("Discarded message for unknown namespace '%s'", objArr);
                    return;
                }
            case 3:
                CastController controller = (CastController) this.first;
                synchronized (controller.namespaces) {
                    listener = (NamespaceListener) controller.namespaces.get((String) this.second);
                }
                if (listener != null) {
                    String str2 = (String) this.third;
                    ((MessageReceiver) listener).onMessage(str2);
                    return;
                } else {
                    Object[] objArr2 = {this.second};
                    CastController.log.warn("Discarded message for unknown namespace '%s'", objArr2);
                    return;
                }
            default:
                Object result = null;
                // Any exception from call is swallowed. result stays null and the ResultMessage
                // with code 14 is still posted, so the handler always gets a reply.
                try {
                    result = ((TaskCallable) this.first).call();
                } catch (Exception unused) {
                }
                TaskResult taskResult2 = (TaskResult) this.second;
                ((Handler) this.third).post(new ResultMessage(taskResult2, 14, result));
                return;
        }
    }
}
