package com.callanex.streamlab;

import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Field meaning depends on mode. Mode 0 is a one-shot cast disconnect check; other modes start a
 * device query for LicenseManager.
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
                h4.h_2 castContext = (h4.h_2) this.inputA;
                Session session = (Session) this.inputB;
                CastDisconnectCallback callback = (CastDisconnectCallback) this.view;
                h4.g_2 expectedClient = (h4.d_2) this.flagHolder;
                // guard[0] makes the check run once even if posted more than once.
                if (!guard[0]) {
                    guard[0] = true;
                    castContext.e(session);
                    // Counts as disconnected if the current client differs from the expected one
                    // or its a() is false.
                    boolean disconnected = castContext.c() != expectedClient || !expectedClient.a();
                    callback.accept(disconnected);
                }
                return;
            }
            default: {
                LicenseManager a = (LicenseManager) guard;
                EditText actView = (EditText) inputA;
                EditText keyView = (EditText) inputB;
                TextView statusView = (TextView) view;
                AtomicBoolean busy = (AtomicBoolean) flagHolder;
                String act = actView.getText().toString().trim();
                String key = keyView.getText().toString().trim();
                // Both fields are required; nothing is sent without them.
                if (act.isEmpty() || key.isEmpty()) {
                    statusView.setVisibility(TextView.VISIBLE);
                    statusView.setText("查询和解绑需要激活码与恢复密钥");
                    return;
                }
                // Only one query at a time; busy stays set here and is handed to the callback.
                if (!busy.compareAndSet(false, true)) return;
                statusView.setVisibility(TextView.VISIBLE);
                statusView.setText("正在查询…");
                JSONObject body = LicenseManager.buildRequest(act, key, null);
                DeviceQueryCallback callback = new DeviceQueryCallback(a, busy, statusView, act, key);
                a.executor.execute(new ViewActionTask(a, "/v1/devices", body, callback, 3));
                return;
            }
        }
    }

    public CheckTask(Object guard, Object inputA, Object inputB, Object view, Object flagHolder, int mode) {
        this.mode = mode;
        this.guard = guard;
        this.inputA = inputA;
        this.inputB = inputB;
        this.view = view;
        this.flagHolder = flagHolder;
    }
}
