package com.callanex.streamlab;

import android.app.AlertDialog;
import android.widget.EditText;

import java.security.MessageDigest;
import java.util.Arrays;

public final class PinVerifyTask implements Runnable {
    public final int attempt;
    public final AlertDialog dialog;
    public final EditText input;
    public final ParentLockManager owner;
    public final Runnable onSuccess;
    public final String pin;
    public final String storedHash;

    public PinVerifyTask(ParentLockManager parentLockManager, String string, String string2, int n, AlertDialog alertDialog, Runnable runnable, EditText editText) {
        this.owner = parentLockManager;
        this.pin = string;
        this.storedHash = string2;
        this.attempt = n;
        this.dialog = alertDialog;
        this.onSuccess = runnable;
        this.input = editText;
    }

    @Override
    public final void run() {
        String pin = this.pin;
        String storedHash = this.storedHash;
        boolean matches = false;
        try {
            if (StreamHelpers.isValidPin(pin) && StreamHelpers.isValidPinHash(storedHash)) {
                String[] parts = storedHash.split(":");
                char[] chars = pin.toCharArray();
                boolean equal;
                try {
                    equal = MessageDigest.isEqual(StreamHelpers.fromHex(parts[2]), StreamHelpers.pbkdf2(StreamHelpers.fromHex(parts[1]), chars));
                } finally {
                    Arrays.fill(chars, '\u0000');
                }
                matches = equal;
            }
        }
        catch (Exception exception) {
            // A malformed stored hash counts as a mismatch.
        }
        ParentLockManager owner = this.owner;
        owner.mainHandler.post(new PinCheckRunnable(owner, this.attempt, this.dialog, matches, this.onSuccess, this.input));
    }
}
