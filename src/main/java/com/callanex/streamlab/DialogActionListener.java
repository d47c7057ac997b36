package com.callanex.streamlab;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import codec.UrlCodec;
import engine.PlayerEngine;
import media.DialogHost;
import media.RendererSelection;
import media.SelectedChoice;
import player.FeatureSupport;
import selection.ApiSession;
import selection.SessionRequestBuilder;
import tracks.PendingSelection;
import tracks.SelectedItem;

/**
 * Shared click handler whose fields are cast per mode. Mode zero verifies the parental PIN; other
 * modes apply a track selection.
 */
public final class DialogActionListener implements View.OnClickListener {
    public final Object callback;
    public final Object dialog;
    public final Object field;
    public final Object owner;

    public final int mode;

    public DialogActionListener(Object object, Object object2, Object object3, Object object4, int n) {
        this.mode = n;
        this.owner = object;
        this.field = object2;
        this.dialog = object3;
        this.callback = object4;
    }

    @Override
    public final void onClick(View view) {
        int n = this.mode;
        if (n != 0) {
            PendingSelection pendingSelection = (PendingSelection)this.owner;
            DialogHost dialogHost = (DialogHost)this.field;
            RendererSelection rendererSelection = (RendererSelection)this.dialog;
            SelectedItem selectedItem = (SelectedItem)this.callback;
            FeatureSupport featureSupport = (FeatureSupport)dialogHost;
            // Without feature 29 nothing is applied and the dialog stays open.
            if (featureSupport.supports(29)) {
                PlayerEngine playerEngine = (PlayerEngine)featureSupport;
                ApiSession apiSession = (ApiSession)playerEngine.getApiSession();
                SessionRequestBuilder builder = new SessionRequestBuilder(apiSession);
                // The choice is added and its group type re-enabled before the built session
                // replaces the current one.
                builder.addChoice(new SelectedChoice(rendererSelection, UrlCodec.of(selectedItem.index)));
                builder.setDisabled(selectedItem.group.info.type, false);
                playerEngine.setApiSession(builder.build());
                String label = selectedItem.label;
                // Only kind 0 records the chosen label in the screen state.
                switch (pendingSelection.kind) {
                    case 0:
                        pendingSelection.screen.state.labels[1] = label;
                        break;
                    default:
                        break;
                }
                pendingSelection.host.dialog.dismiss();
            }
            return;
        }
        ParentLockManager parentLockManager = (ParentLockManager)this.owner;
        EditText editText = (EditText)this.field;
        AlertDialog alertDialog = (AlertDialog)this.dialog;
        Runnable runnable = (Runnable)this.callback;
        long l = System.currentTimeMillis();
        SharedPreferences prefs = (SharedPreferences)parentLockManager.prefs;
        // The remaining lockout is clamped to 0..30000 ms. A far-future stored value therefore
        // waits at most 30 s, and a past value gives 0.
        long l2 = Math.max(0L, Math.min(30000L, prefs.getLong("parent_blocked_until", 0L) - l));
        String message;
        if (l2 > 0L) {
            // Rounds up to whole seconds, e.g. 1200 ms shows 2.
            message = "\u8bf7\u5728 " + (l2 + 999L) / 1000L + " \u79d2\u540e\u91cd\u8bd5";
        } else {
            String pin = editText.getText().toString();
            if (!StreamHelpers.isValidPin(pin)) {
                message = StringResources.localize(parentLockManager.activity, "\u8bf7\u8f93\u51654\uff5e8\u4f4d\u6570\u5b57");
            } else {
                // Incrementing generation tags this check. Disabling the positive button blocks a
                // second submission while the check runs.
                int attempt = ++parentLockManager.generation;
                alertDialog.getButton(-1).setEnabled(false);
                String storedHash = prefs.getString("parent_pin_hash", "");
                // Hashing runs on the executor instead of the UI thread.
                parentLockManager.executor.execute(new PinVerifyTask(parentLockManager, pin, storedHash, attempt, alertDialog, runnable, editText));
                return;
            }
        }
        // The lockout and bad-format cases both end here with an inline error on the field.
        editText.setError(message);
    }
}
