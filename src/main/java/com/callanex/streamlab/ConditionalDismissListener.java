/*
 * Dialog button handler that calls the overlay's confirmExit only when built with confirmed true;
 * with false, the click itself does nothing.
 */
package com.callanex.streamlab;

import android.content.DialogInterface;

public final class ConditionalDismissListener implements DialogInterface.OnClickListener {
    public final ActionOverlay owner;
    public final boolean confirmed;

    public ConditionalDismissListener(ActionOverlay owner, boolean confirmed) {
        this.owner = owner;
        this.confirmed = confirmed;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (confirmed) {
            owner.confirmExit();
        }
    }
}
