/*
 * Reacts to a cancelled dialog: kind 0 finishes the CompanionGrantActivity passed as target, and
 * any other kind calls showDialog(true) on the ActionOverlay target. The target must have the type
 * its kind expects, or the cast throws.
 */
package com.callanex.streamlab;

import android.app.Activity;

public final class CancelListener implements android.content.DialogInterface.OnCancelListener {
    public final int kind;
    public final Object target;

    public CancelListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCancel(android.content.DialogInterface dialog) {
        switch (kind) {
            case 0:
                final Activity activity = (CompanionGrantActivity) target;
                activity.finish();
                return;
            default:
                ActionOverlay overlay = (ActionOverlay) target;
                overlay.showDialog(true);
        }
    }
}
