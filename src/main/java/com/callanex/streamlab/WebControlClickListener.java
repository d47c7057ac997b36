/*
 * Handles clicks on JellyfinWebActivity controls, with kind choosing the action. Kind 0 shows a
 * toast whose text depends on screenLocked, and kinds 1 and 3 open the server dialog. Kind 2
 * connects to the stored server or opens the dialog when none is set, and any other kind shows the
 * cast options.
 */
package com.callanex.streamlab;

import android.view.View;
import android.widget.Toast;

public final class WebControlClickListener implements View.OnClickListener {
    public final int kind;
    public final JellyfinWebActivity activity;

    public WebControlClickListener(JellyfinWebActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                Toast.makeText(
                        activity,
                        activity.screenLocked ? "长按解锁屏幕" : "长按锁定屏幕",
                        Toast.LENGTH_SHORT)
                        .show();
                return;
            case 1:
                activity.showServerDialog();
                return;
            case 2:
                // An empty serverBase means no server is set, so the dialog opens instead of a
                // connection attempt.
                if (activity.serverBase.isEmpty()) {
                    activity.showServerDialog();
                } else {
                    activity.connectToServer(activity.serverBase);
                }
                return;
            case 3:
                activity.showServerDialog();
                return;
            default:
                activity.showCastOptions();
        }
    }
}
