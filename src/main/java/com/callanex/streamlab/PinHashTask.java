/*
 * Background step of PIN entry: it hashes the typed PIN with StreamHelpers.hashPin off the main
 * thread, then posts exactly one result to the lock manager's main handler. Success posts a kind-7
 * UiActionRunnable carrying the hash and onDone. An exception posts a kind-5 BackgroundTask with
 * the dialog and input instead.
 */
package com.callanex.streamlab;

import android.app.AlertDialog;
import android.os.Handler;
import android.widget.EditText;

/** 在后台计算 PIN 哈希，并把结果交回主线程。 */
public final class PinHashTask implements Runnable {
    public final ParentLockManager host;
    public final String pin;
    public final int attempts;
    public final AlertDialog dialog;
    public final EditText pinInput;
    public final Runnable onDone;

    public PinHashTask(ParentLockManager host, String pin, int attempts, AlertDialog dialog, EditText pinInput, Runnable onDone) {
        this.host = host;
        this.pin = pin;
        this.attempts = attempts;
        this.dialog = dialog;
        this.pinInput = pinInput;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        final String pinStr = pin;
        // "attempts" carries the generation number from the submit; both posted results include
        // it.
        final int gen = attempts;
        final AlertDialog dlg = dialog;
        final ParentLockManager outer = host;
        // Both outcomes go through this handler and are never run inline on the hashing thread.
        final Handler h = host.mainHandler;
        String nh;
        // Hashing runs off the main thread. On failure only BackgroundTask kind 5 is posted and no
        // hash is delivered.
        try { nh = StreamHelpers.hashPin(pinStr); } catch (Exception e1) { h.post(new BackgroundTask(outer, gen, dlg, pinInput, 5)); return; }
        h.post(new UiActionRunnable(outer, gen, dlg, nh, onDone, 7));
    }
}
