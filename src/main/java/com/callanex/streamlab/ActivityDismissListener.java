/*
 * Clears an activity's reference to a dialog once that dialog is dismissed, then refreshes what
 * the dialog affected, with kind choosing both the activity type and the follow-up. Kinds 0 and 1
 * expect a MainActivity and any other kind a JellyfinWebActivity, so an activity of the wrong type
 * fails the cast with a ClassCastException.
 */
package com.callanex.streamlab;

import android.app.Activity;

public final class ActivityDismissListener implements android.content.DialogInterface.OnDismissListener {
    public final int kind;
    public final Activity activity;

    public ActivityDismissListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(android.content.DialogInterface dialog) {
        switch (kind) {
            case 0:
                MainActivity main = (MainActivity) activity;
                main.channelDialog = null;
                main.refreshAllViews();
                main.updatePictureInPictureParams();
                return;
            case 1:
                MainActivity main2 = (MainActivity) activity;
                main2.alertDialog = null;
                main2.updateScreenBrightness();
                return;
            default:
                JellyfinWebActivity web = (JellyfinWebActivity) activity;
                // Any kind other than 0, 1 and 3 only clears serverDialog.
                web.serverDialog = null;
                // Kind 3: the server address was rejected, so the dialog comes back.
                if (kind == 3) web.showServerDialog();
        }
    }
}
