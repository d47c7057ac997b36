/*
 * Runs one of two UI-side checks. One is a one-time cast session check that reports through
 * CastDisconnectCallback. The other validates two text inputs and submits a device query to
 * ActionOverlay's executor.
 */
package com.callanex.streamlab;

import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Field meaning depends on mode. Mode 0 is a one-shot cast disconnect check; other modes start a
 * device query for ActionOverlay.
 */
public final class CheckTask implements Runnable {
    public final int mode;
    public final Object guard;
    public final Object inputA;
    public final Object inputB;
    public final Object view;
    public final Object flagHolder;

    @Override public final void run() {
        switch (mode) {
            case 0: {
                boolean[] guard = (boolean[]) this.guard;
                SessionManager castContext = (SessionManager) this.inputA;
                Session session = (Session) this.inputB;
                CastDisconnectCallback callback = (CastDisconnectCallback) this.view;
                CastSession expectedClient = (CastSession) this.flagHolder;
                // The shared guard array makes the check act at most once, and later runs that see
                // it set do nothing. The session listener is removed before the result is
                // reported.
                if (!guard[0]) {
                    guard[0] = true;
                    castContext.removeSessionManagerListener(session, CastSession.class);
                    // Counts as disconnected if the current client differs from the expected one
                    // or it is no longer connected.
                    boolean disconnected = castContext.getCurrentCastSession() != expectedClient || !expectedClient.isConnected();
                    callback.accept(disconnected);
                }
                return;
            }
            default: {
                ActionOverlay a = (ActionOverlay) guard;
                EditText actView = (EditText) inputA;
                EditText keyView = (EditText) inputB;
                TextView statusView = (TextView) view;
                AtomicBoolean busy = (AtomicBoolean) flagHolder;
                String act = actView.getText().toString().trim();
                String key = keyView.getText().toString().trim();
                // Both trimmed fields must be non-empty. Otherwise the status line explains this
                // and no request is made, leaving busy untouched.
                if (act.isEmpty() || key.isEmpty()) {
                    statusView.setVisibility(TextView.VISIBLE);
                    statusView.setText("查询和解绑需要激活码与恢复密钥");
                    return;
                }
                // busy makes queries exclusive: if another query already holds it, this click
                // returns silently. The flag is handed to DeviceQueryCallback together with the
                // status view and both inputs.
                if (!busy.compareAndSet(false, true)) return;
                statusView.setVisibility(TextView.VISIBLE);
                statusView.setText("正在查询…");
                // The request body carries the two inputs with a null third argument, and the
                // ViewActionTask posts it to the /v1/devices path.
                JSONObject body = ActionOverlay.buildRequestBody(act, key, null);
                DeviceQueryCallback callback = new DeviceQueryCallback(a, busy, statusView, act, key);
                a.executor.execute(new ViewActionTask(a, "/v1/devices", body, callback, 3));
                return;
            }
        }
    }

    /**
     * Arguments are stored by position only; their types are fixed by the casts in run for the
     * chosen mode.
     */
    public CheckTask(Object guard, Object inputA, Object inputB, Object view, Object flagHolder, int mode) {
        this.mode = mode;
        this.guard = guard;
        this.inputA = inputA;
        this.inputB = inputB;
        this.view = view;
        this.flagHolder = flagHolder;
    }
}
