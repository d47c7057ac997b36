/*
 * Applies the result of one parental PIN check to the dialog that asked for it. Results are
 * ignored if the manager is closed, its generation has changed, or the dialog is no longer
 * showing. Success clears the failure record, sets the global unlock, dismisses the dialog,
 * refreshes the main views, then runs onSuccess and the queued actions. Failure counts attempts in
 * preferences and blocks for 30 seconds after five.
 */
package com.callanex.streamlab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public final class PinCheckRunnable implements Runnable {
    public final ParentLockManager policy;
    public final int generation;
    public final AlertDialog dialog;
    public final boolean success;
    public final Runnable onSuccess;
    public final EditText pinInput;

    public PinCheckRunnable(ParentLockManager policy, int generation, AlertDialog dialog, boolean success, Runnable onSuccess, EditText pinInput) {
        this.policy = policy;
        this.generation = generation;
        this.dialog = dialog;
        this.success = success;
        this.onSuccess = onSuccess;
        this.pinInput = pinInput;
    }

    @Override
    public final void run() {
        ParentLockManager policy = this.policy;
        Activity activity = policy.activity;
        ArrayList pendingActions = (ArrayList) policy.pendingActions;
        SharedPreferences prefs = (SharedPreferences) policy.prefs;
        if (policy.closed) {
            return;
        }
        int generation = this.generation;
        // A generation different from the manager's means this result belongs to an earlier
        // request.
        if (generation != policy.generation) {
            return;
        }
        AlertDialog dialog = this.dialog;
        if (!dialog.isShowing()) {
            return;
        }
        // The confirm button is enabled again for both outcomes, so a failed attempt can be
        // retried.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        if (this.success) {
            prefs.edit().remove("parent_failures").remove("parent_blocked_until").apply();
            ParentLockManager.parentUnlocked = true;
            // Queued actions are copied and the queue cleared before any run, so actions that
            // queue more work don't change the list being walked; pending callbacks are dropped.
            // The activity must be a MainActivity, or the refresh cast throws.
            ArrayList actions = new ArrayList(pendingActions);
            pendingActions.clear();
            ((ArrayList) policy.pendingCallbacks).clear();
            dialog.dismiss();
            // Channels hidden while locked are listed again.
            ((MainActivity) activity).refreshAllViews();
            this.onSuccess.run();
            Iterator it = actions.iterator();
            while (it.hasNext()) {
                Runnable runnable = (Runnable) it.next();
                // Each remaining action is skipped if the manager closes while earlier ones run.
                if (!policy.closed) {
                    runnable.run();
                }
            }
            return;
        }
        // Failures persist in parent_failures across dialogs. Counts 1..4 are stored as they are,
        // and the fifth stores 0 plus parent_blocked_until set 30000 ms ahead.
        int failures = prefs.getInt("parent_failures", 0) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        if (failures >= 5) {
            editor.putInt("parent_failures", 0).putLong("parent_blocked_until", System.currentTimeMillis() + 30000);
        } else {
            editor.putInt("parent_failures", failures);
        }
        editor.apply();
        TextView pinInput = this.pinInput;
        pinInput.setText("");
        // The input is cleared. The lockout text replaces the wrong-PIN text only on the attempt
        // that set the block.
        pinInput.setError(StringResources.localize(activity, failures >= 5 ? "尝试过多，请30秒后再试" : "PIN不正确"));
    }
}
